/*
 * Lists the user's own statuses, each row showing its viewer count, upload state, a share button
 * and support for long-press multi-select. A long press turns on selection mode, clears all ticks
 * and selects the pressed row. After that, plain taps toggle rows instead of opening the status
 * viewer, and each change reports the position and the mode to OnListClickListener. The mode stays
 * on until resetLongPress is called from outside. The status list is the caller's own object, kept
 * and returned by reference.
 */
package com.chat.android.status.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.widget.CircleImageView;
import com.chat.android.core.CoreController;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.controller.interfaces.OnListClickListener;
import com.chat.android.status.model.StatusDB;
import com.chat.android.status.model.StatusModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyStatusListAdapter extends RecyclerView.Adapter<MyStatusListAdapter.MyViewHolder> {

    private static final String TAG = MyStatusListAdapter.class.getSimpleName();
    private Context mContext;
    private List<StatusModel> mData = new ArrayList<>();

    /**
     * Selection mode. Once set by a long press it is cleared only by resetLongPress.
     */
    private boolean isLongPressed = false;
    private OnListClickListener onListClickListener;
    /**
     * Time of the last share, used to debounce the forward button. It is shared by all rows.
     */
    private long lastClickTime = 0;

    public MyStatusListAdapter(Context context, List<StatusModel> statusList, OnListClickListener listener) {
        this.mContext = context;
        this.mData = statusList;
        this.onListClickListener = listener;
    }

    public List<StatusModel> getData() {
        return mData;
    }

    /**
     * Only clears the flag. Rows still look selected until they are rebound, because
     * onBindViewHolder checks this flag.
     */
    public void resetLongPress() {
        this.isLongPressed = false;
    }

    public boolean isLongPressed() {
        return isLongPressed;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.status_list_row_my_status, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Clears every flag but refreshes no rows, so the caller must notify the adapter for the
     * change to show.
     */
    public void resetSelection() {
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                mData.get(i).setSelected(false);
            }
        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        if (mData != null && mData.get(position) != null) {
            final StatusModel statusModel = mData.get(position);
            if (statusModel != null) {

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Outside selection mode a tap opens the viewer without the bottom sheet.
                        // In selection mode it toggles the row at the position captured when the
                        // row was bound.
                        if (!isLongPressed) {
                            openViewedPersonsList(statusModel, false);
                        } else {
                            mData.get(position).setSelected(!mData.get(position).isSelected());
                            notifyItemChanged(position);
                            if (onListClickListener != null) {
                                onListClickListener.onItemClick(position, "", isLongPressed);
                            }
                        }
                    }
                });

                holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // During selection mode a long press does nothing but still returns true,
                        // so no click follows it.
                        if (!isLongPressed) {
                            isLongPressed = true;
                            resetSelection();
                            mData.get(position).setSelected(true);
                            notifyItemChanged(position);
                            if (onListClickListener != null) {
                                onListClickListener.onItemClick(position, "", isLongPressed);
                            }
                        }
                        return true;
                    }
                });

                // The count is the size of the view history list, so getStatusViewHistory must not
                // return null.
                holder.tvStatusCount.setText("" + statusModel.getStatusViewHistory().size());

                // The eye icon and the count both open the viewer with the bottom sheet showing
                // the list of viewers.
                holder.ivEye.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openViewedPersonsList(statusModel, true);
                    }
                });

                holder.tvStatusCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openViewedPersonsList(statusModel, true);
                    }
                });

                holder.ivFoward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A share at 10,000 ms followed by a tap at 11,500 is ignored because
                            // 1,500 is not more than 2,000. A tap at 12,100 shares again. The time
                            // is recorded only after a share that does not throw.
                            long presentTime = System.currentTimeMillis();
                                 if (lastClickTime==0 || (presentTime-lastClickTime) > 2000)
                                 {
                                     Uri uri = Uri.fromFile(new File(statusModel.getLocalPath()));
                                     String caption = statusModel.getCaption();
                                     if (caption == null) caption = "";

                                     StatusUtil.shareImageOrVideo(caption, uri, statusModel.isImage(), mContext);

                                     lastClickTime = System.currentTimeMillis();
                                 }
                        } catch (Exception e) {
                            Log.e(TAG, "onClick: ", e);
                        }
                    }
                });

                StatusUtil.setImage(mContext, holder.ivStatusImage, statusModel);

                // The upload state comes from the status database by docId. A value outside the
                // three cases leaves tvTime with whatever text a recycled holder had.
                switch (CoreController.getStatusDB(mContext).uploadStatus(statusModel.getDocId())) {
                    case StatusDB.NOT_UPLOADED:
                        holder.tvTime.setText("Waiting...");
                        break;
                    case StatusDB.UPLOADING:
                        holder.tvTime.setText("Sending...");
                        break;
                    case StatusDB.UPLOADED:
                        holder.tvTime.setText(AppUtils.getStatusTime(mContext, statusModel.getTimeUploaded()));
                        break;
                }

                // The selection look needs both the mode and the flag. After resetLongPress,
                // leftover flags are not drawn.
                if (isLongPressed && statusModel.isSelected()) {
                    holder.ivSelectionIcon.setVisibility(View.VISIBLE);
                    holder.rootView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_list_selection));
                } else {
                    holder.ivSelectionIcon.setVisibility(View.INVISIBLE);
                    holder.rootView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.black));
                }

                Log.d(TAG, "onBindViewHolder: docId" + statusModel.getDocId());

            }
        }
    }

    /**
     * Always opens with the first two flags set to true, and only the bottom-sheet flag varies.
     */
    private void openViewedPersonsList(StatusModel statusModel, boolean openBottomSheet) {
        if (statusModel != null) {
            StatusUtil.startStatusViewActivity(mContext, statusModel, true, true, openBottomSheet);
        }
    }

    @Override
    public int getItemCount() {
        if (mData == null) return 0;
        return mData.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        CircleImageView ivStatusImage;
        ImageView ivFoward;
        ImageView ivEye;
        TextView tvTime;
        TextView tvStatusCount;
        ImageView ivSelectionIcon;

        public MyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            ivStatusImage = itemView.findViewById(R.id.iv_status_image);
            ivFoward = itemView.findViewById(R.id.iv_my_status_forward);
            ivEye = itemView.findViewById(R.id.iv_my_status_eye);
            tvTime = itemView.findViewById(R.id.tv_my_status_time);
            tvStatusCount = itemView.findViewById(R.id.iv_my_status_count);
            ivSelectionIcon = itemView.findViewById(R.id.iv_selection_icon);
        }
    }

}
