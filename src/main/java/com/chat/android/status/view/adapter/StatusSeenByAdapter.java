/*
 * Lists the viewers of a status, one row each with profile picture, name and the time from the
 * model's updated time. Rows bind straight from the list given to the constructor, with no
 * filtering. The picture lookup is posted to the image view's message queue, so it runs after the
 * bind returns, and builds a picture URL tagged with the picture's update time.
 */
package com.chat.android.status.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.core.CoreController;
import com.chat.android.core.database.ContactDB_Sqlite;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.model.StatusListModel;

import java.util.List;

public class StatusSeenByAdapter extends RecyclerView.Adapter<StatusSeenByAdapter.MyViewHolder> {

    private static final String TAG = "StatusSeenByAdapter";

    private Context mContext;
    private List<StatusListModel> mData;

    public StatusSeenByAdapter(Context mContext, List<StatusListModel> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.status_list_row_seenby, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // A null list or a null entry leaves the recycled row unchanged.
        if (mData == null || mData.get(position) == null)
            return;

        final StatusListModel statusListModel = mData.get(position);

        // Posting defers the database lookup and image load until the view's queue runs them; the
        // holder and model are captured, so the load targets this holder's image view.
        holder.ivProfile.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ContactDB_Sqlite contactDB_sqlite = CoreController.getContactSqliteDBintstance(mContext);
                    String dpUpdatedTime = contactDB_sqlite.getDpUpdatedTime(statusListModel.getId());

                    // An empty or missing update time becomes "1"; the time is part of the URL, so
                    // a changed picture is not taken from an older cached copy.
                    if (dpUpdatedTime == null || dpUpdatedTime.isEmpty())
                        dpUpdatedTime = "1";

                    String imgName = statusListModel.getId() + ".jpg" + "?id=" + dpUpdatedTime;
                    String URL = "https://chat.example/uploads/users/" + imgName;

                    StatusUtil.setProfileImage(holder.ivProfile, mContext, URL, statusListModel.getId());
                } catch (Exception e) {
                    // A failure is logged, and the image view keeps whatever it showed before.
                    Log.e(TAG, "onBindViewHolder: ", e);
                }
            }
        });

        holder.tvTime.setText(AppUtils.getStatusTime(mContext, statusListModel.getUpdatedTIme()));

        // A null name clears the text that the reused holder had from another viewer.
        if (statusListModel.getName() != null)
            holder.tvName.setText(statusListModel.getName());
        else
            holder.tvName.setText("");
    }

    @Override
    public int getItemCount() {
        // Without a list the adapter reports no rows.
        if (mData == null)
            return 0;

        return mData.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivProfile;
        private TextView tvTime;
        private TextView tvName;

        public MyViewHolder(View itemView) {
            super(itemView);

            ivProfile = (ImageView) itemView.findViewById(R.id.iv_profile_image);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
