/*
 * Shows one row per user who posted statuses, with a thumbnail or image, name, upload time and a
 * segmented circle of viewed against unviewed statuses, and filters those rows by name or phone
 * number. The list given to the constructor is both the filter's source and the list first
 * displayed. getFilter builds a Filter whose performFiltering, run off the main thread, computes a
 * new list from the source; publishResults, back on the main thread, swaps that list in, tells the
 * listener the match count and refreshes. Row taps and long presses hand the tapped model to the
 * same OnListClickListener, with a flag telling them apart.
 */
package com.chat.android.status.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.utils.WhatsappStatusCircle;
import com.chat.android.app.widget.CircleImageView;
import com.chat.android.core.CoreController;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.controller.interfaces.OnListClickListener;
import com.chat.android.status.model.StatusModel;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.MyViewHolder> implements Filterable {

    private static final String TAG = "StatusAdapter";

    private Context mContext;
    /**
     * mData is the unfiltered source that performFiltering reads, and mDisplayedValues is what
     * rows and getItemCount use. Both start as the very list passed to the constructor, so an
     * empty filter brings back that same list.
     */
    private List<StatusModel> mData = new ArrayList<>();
    private List<StatusModel> mDisplayedValues = new ArrayList<>();
    /**
     * type is not used to build rows; it is passed back to the listener with each filter result,
     * so the caller knows which list finished filtering.
     */
    private String type;
    /**
     * When true, each bound row has its name, time, image and circle drawn at half opacity.
     */
    private boolean isMutedList;
    private OnListClickListener onListClickListener;

    public StatusAdapter(Context mContext, List<StatusModel> mData, String type, boolean isMuted, OnListClickListener onListClickListener) {
        this.mContext = mContext;
        this.mData = mData;
        this.mDisplayedValues = mData;
        this.isMutedList = isMuted;
        this.type = type;
        this.onListClickListener = onListClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.status_list_row_home, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // A null displayed list or a null entry leaves the recycled row as it was instead of
        // failing.
        if (mDisplayedValues == null || mDisplayedValues.get(position) == null)
            return;

        final StatusModel statusModel = mDisplayedValues.get(position);

        final String thumbnail = statusModel.getThumbNail();
        Log.d(TAG, "onBindViewHolder: " + position);

        try {
            // Videos show the Base64 thumbnail carried in the model, with the JPEG data-URI prefix
            // stripped before decoding; other statuses load the server image through Picasso, with
            // fit() sizing it to the image view.
            if (statusModel.isVideo()) {
                if (thumbnail != null) {
                    Bitmap bitmap = StatusUtil.decodeBitmapFromBase64(thumbnail.replace("data:image/jpeg;base64,", ""), 100, 100, false);

                    if (bitmap != null)
                        holder.ivProfileImage.setImageBitmap(bitmap);
                }
            } else {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    String url = statusModel.getServerPath();
                    Picasso.with(mContext)
                            .load(url)
                            .fit()
                            .into(holder.ivProfileImage);
                } else
                    Picasso.with(mContext)
                            .load(statusModel.getServerPath())
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .fit()
                            .into(holder.ivProfileImage);
            }
        } catch (Exception e) {
            // A failure while loading the image is logged and skipped, so the name, time and
            // circle below are still bound.
            Log.e(TAG, "run: ", e);
        }

        // The name comes from StatusUtil.getNameById for the user id; if that gives nothing, the
        // phone number is shown. With a null user id the name text is not set.
        if (statusModel.getUserId() != null) {
            String name = StatusUtil.getNameById(mContext, statusModel.getUserId());
            if (name != null && !name.isEmpty()) {
                holder.tvProfileName.setText(name);
            } else {
                name = StatusUtil.getNameById(mContext, statusModel.getUserId());
                if (name != null && !name.isEmpty()) {
                    holder.tvProfileName.setText(name);
                } else if (statusModel.getMsisdn() != null && !statusModel.getMsisdn().isEmpty()) {
                    holder.tvProfileName.setText(statusModel.getMsisdn());
                }
            }
        }

        // An upload time of 0 is treated as unknown, and the time text is left as it is.
        if (statusModel.getTimeUploaded() != 0) {
            holder.tvTime.setText(AppUtils.getStatusTime(mContext, statusModel.getTimeUploaded()));
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the row is bound, so it
                // points into whatever mDisplayedValues holds after filtering. Right after a new
                // filter result, before the next layout, there is none and the tap is ignored. A
                // tap passes false as the last argument and a long press passes true.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                onListClickListener.onItemClick(holder.getAdapterPosition(), mDisplayedValues.get(holder.getAdapterPosition()), false);
            }
        });

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true in both cases consumes the long press, so a plain click does not
                // also fire after it.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                onListClickListener.onItemClick(holder.getAdapterPosition(), mDisplayedValues.get(holder.getAdapterPosition()), true);
                return true;
            }
        });

        // unviewedStatus holds the unviewed count. For example, 5 statuses with 2 unviewed give a
        // circle with 5 segments, 3 of them viewed.
        int totalstatus = CoreController.getStatusDB(mContext).getStatusCount(statusModel.getUserId());
        int unviewedStatus = CoreController.getStatusDB(mContext).getUnViewedStatusCount(statusModel.getUserId());

        holder.whatsappStatusCircle.setTotal(totalstatus);
        holder.whatsappStatusCircle.setViewed(totalstatus - unviewedStatus);
        // invalidate asks the circle to redraw with the counts just set, so a recycled row does
        // not keep showing another user's segments.
        holder.whatsappStatusCircle.invalidate();

        if (isMutedList) {
            holder.tvProfileName.setAlpha(0.5f);
            holder.tvTime.setAlpha(0.5f);
            holder.ivProfileImage.setAlpha(0.5f);
            holder.whatsappStatusCircle.setAlpha(0.5f);
        }
    }

    @Override
    public int getItemCount() {
        // Until there is a list, or if a filter publishes null, the adapter reports no rows.
        if (mDisplayedValues == null)
            return 0;

        Log.d(TAG, "getItemCount: " + mDisplayedValues.size());

        return mDisplayedValues.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is the list from performFiltering: the source list itself for an
                // empty constraint, otherwise a newly built list of matches.
                mDisplayedValues = (ArrayList<StatusModel>) results.values; // has the filtered values

                if (mDisplayedValues != null)
                    Log.d(TAG, "publishResults: " + constraint + " type: " + type + " size: " + mDisplayedValues.size());

                // Here onItemClick carries the number of matches and this adapter's type, rather
                // than a row position and model.
                if (onListClickListener != null)
                    onListClickListener.onItemClick(results.count, type, false);

                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<StatusModel> FilteredArrList = new ArrayList<>();

                if (mData == null) {
                    mData = new ArrayList<>(mDisplayedValues); // saves the original data in mData
                }

                /*
                 *
                 *  If constraint(CharSequence that is received) is null or empty returns the mData(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 */

                if (constraint == null || constraint.length() == 0) {
                    // set the Original result to return
                    results.count = mData.size();
                    results.values = mData;
                } else {
                    // Matching is a case-insensitive substring test on the name or the phone
                    // number: "AN" becomes "an" and matches a name "Anna". A row whose name and
                    // number are both null never matches.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mData.size(); i++) {
                        String name = mData.get(i).getName();
                        String msisdn = mData.get(i).getMsisdn();
                        if (name != null && name.toLowerCase().contains(constraint) || msisdn != null && msisdn.toLowerCase().contains(constraint)) {
                            FilteredArrList.add(mData.get(i));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }

    /**
     * Holds the row's views, looked up once when the row is inflated so each bind does not search
     * the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView ivProfileImage;
        private TextView tvProfileName;
        private TextView tvTime;
        private View rootView;
        private WhatsappStatusCircle whatsappStatusCircle;

        public MyViewHolder(View itemView) {
            super(itemView);

            whatsappStatusCircle = (WhatsappStatusCircle) itemView.findViewById(R.id.whatsapp_status_circle);
            ivProfileImage = (CircleImageView) itemView.findViewById(R.id.iv_profile_image);
            tvProfileName = (TextView) itemView.findViewById(R.id.tv_name);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            rootView = itemView.findViewById(R.id.root_view);
        }
    }
}
