/*
 * Shows the media returned by AppUtils.getAllShownImagesPath in a grid or horizontal strip and
 * lets the user tick up to 30 items. Each cell gets one touch listener that tells an upward drag,
 * reported through SwipeCallBack.onSwipeTop, from a tap. A tap toggles the item and keeps the
 * item's flag, the position-keyed selectedItems map and totalSelected in step, then passes the
 * count and map to OnGalleryItemClickListener. A map handed to the constructor is replayed over
 * the freshly loaded list. Images load through AppUtils, and videos through a shared Picasso
 * instance with a video request handler plus a thumbnail task.
 */
package com.chat.android.status.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.chat.android.R;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.utils.LoadVideoThumbnailTask;
import com.chat.android.app.utils.VideoRequestHandler;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.controller.interfaces.OnGalleryItemClickListener;
import com.chat.android.status.controller.interfaces.SwipeCallBack;
import com.chat.android.status.model.StatusModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GalleryImagesAdapter extends RecyclerView.Adapter<GalleryImagesAdapter.MyViewHolder> {

    private static final String TAG = GalleryImagesAdapter.class.getSimpleName();
    private Context mContext;
    private List<StatusModel> mData = new ArrayList<>();
    private OnGalleryItemClickListener onItemClickListener;
    private SwipeCallBack swipeCallBack;
    /**
     * Number of ticked items. It starts at the size of the passed map and changes by one on each
     * tap that ticks or unticks.
     */
    private int totalSelected;
    private boolean isGalleryPage;
    /**
     * Keyed by adapter position. When the caller passes a map, that same map object is used and
     * later handed to the listener, so the caller sees every change.
     */
    private HashMap<Integer, StatusModel> selectedItems = new HashMap<>();

    /**
     * Gesture state from the last ACTION_DOWN. These are adapter fields, so all cells share them
     * and each down overwrites them. Only y1 - y2 decides between swipe and tap.
     */
    private float x1 = 0, x2 = 0;
    private float y1 = 0, y2 = 0;
    private long t1 = 0;
    private long CLICK_DURATION = 300;
    private static Picasso picassoInstance;

    public GalleryImagesAdapter(Context mContext, OnGalleryItemClickListener onItemClickListener
            , SwipeCallBack swipeCallBack, boolean isGalleryPage, HashMap<Integer, StatusModel> selectedItems) {
        // The list is always loaded from the device here, replacing the empty list from the field
        // initializer.
        this.mData = AppUtils.getAllShownImagesPath(mContext);
        this.mContext = mContext;
        this.isGalleryPage = isGalleryPage;
        this.onItemClickListener = onItemClickListener;
        this.swipeCallBack = swipeCallBack;

        // With no map, nothing is preselected and totalSelected stays 0.
        if (selectedItems != null) {
            this.selectedItems = selectedItems;
            this.totalSelected = this.selectedItems.size();
            setPrevSelectedItems();

        }

        // Built once, on the application context so it does not hold the activity, and shared by
        // every adapter. The video handler lets the SCHEME_VIDEO URIs used in onBindViewHolder
        // load through this instance. indicatorsEnabled(false) keeps Picasso's debug source
        // ribbons off the images.
        if (picassoInstance == null) {
            VideoRequestHandler videoRequestHandler = new VideoRequestHandler();
            picassoInstance = new Picasso.Builder(mContext.getApplicationContext())
                    .indicatorsEnabled(false)
                    .addRequestHandler(videoRequestHandler)
                    .build();
        }
    }

    /**
     * Runs from the constructor, after mData is loaded. Positions are matched by index only, so a
     * saved model replaces whatever item now sits at that index.
     */
    private void setPrevSelectedItems() {
        if (mData != null && selectedItems != null) {
            Set<Integer> prevSelectedPos = selectedItems.keySet();
            // The catch sits outside the loop, so a key past the end of mData stops the marking.
            // Keys visited before it stay selected. The map's own model takes the place of this
            // load's copy, so an untick here clears the flag of the model that is handed on.
            try {
                for (int pos : prevSelectedPos) {
                    mData.set(pos, selectedItems.get(pos));
                    mData.get(pos).setSelected(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "setPrevSelectedItems: ", e);
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Both layouts must contain the four view ids that MyViewHolder looks up.
        if (isGalleryPage) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.status_list_row_gallery_page, parent, false);
        } else {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.status_list_row_gallery_horizontal, parent, false);
        }
        return new MyViewHolder(itemView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        if (mData != null && mData.get(position) != null) {
            // The position is stored on the view and read back at touch time. Each bind rewrites
            // it, so a recycled holder acts on its current item.
            holder.ivGalleryImage.setTag(R.string.position, "" + position);
            holder.ivGalleryImage.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // If the tag is missing or can't be parsed, position stays 0 and the tap
                    // toggles the first item.
                    int position = 0;
                    try {
                        position = Integer.parseInt(holder.ivGalleryImage.getTag(R.string.position).toString());
                    } catch (Exception e) {
                        Log.e(TAG, "onTouch: ", e);
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Log.d(TAG, "onTouch: down");
                            x1 = event.getX();
                            y1 = event.getY();
                            t1 = System.currentTimeMillis();
                            // Returning true on down is what lets this view receive the matching
                            // ACTION_UP.
                            return true;
                        }

                        case MotionEvent.ACTION_UP: {
                            x2 = event.getX();
                            y2 = event.getY();

                            // The value is positive when the finger moved up. Down at y=500 and up
                            // at y=480 gives 20, which is more than 10, so it counts as a swipe.
                            // Up at 505 gives -5, a tap. Any downward or sideways drag counts as a
                            // tap.
                            float yaxis = y1 - y2;
                            Log.d(TAG, "onTouch: up yaxis differnce " + yaxis);

                            long t2 = System.currentTimeMillis();

                            if (yaxis > 10) {

                                //swipe up
                                if (swipeCallBack != null) {
                                    swipeCallBack.onSwipeTop();
                                }

                            } else {

                                // Whether the item is currently ticked is read from the tick
                                // icon's visibility, not from the model flag.
                                if (holder.ivSelect.getVisibility() == View.VISIBLE) {

                                    totalSelected -= 1;
                                    mData.get(position).setSelected(false);

                                    if (isGalleryPage) {
                                        // In the horizontal layout the icon is not hidden here.
                                        // notifyItemChanged rebinds the row, and onBindViewHolder
                                        // hides it because the flag is now false.
                                        holder.ivSelect.setVisibility(View.GONE);
                                    }
                                    // position is boxed to Integer, so this removes by key.
                                    selectedItems.remove(position);
                                    notifyItemChanged(position);

                                    if (onItemClickListener != null) {
                                        onItemClickListener.onItemClick(totalSelected, selectedItems);
                                    }

                                } else {    //limit on the number of selected items
                                    // With 29 ticked the tap goes through and makes 30. With 30,
                                    // the toast shows and the event is consumed without a change.
                                    if (totalSelected > 29) {
                                        Toast.makeText(mContext, mContext.getString(R.string.max_upload_limit_msg), Toast.LENGTH_SHORT).show();
                                        return true;
                                    }

                                    boolean videoSuccess = true;
                                    if (mData.get(position).isVideo()) {
                                        // the duration is only logged; every video is accepted
                                        long duration = StatusUtil.getVideoDuration(mData.get(position).getLocalPath(), false);
                                        Log.d(TAG, "onTouch: " + duration);
                                    }

                                    if (!videoSuccess) {
                                        Toast.makeText(mContext, "Please select less than 30 seconds video", Toast.LENGTH_SHORT).show();
                                    }

                                    if (videoSuccess) {
                                        totalSelected += 1;

                                        mData.get(position).setSelected(true);
                                        mData.get(position).setTimeSelected(System.currentTimeMillis());
                                        // The list and the map hold the same model object, so a
                                        // later flag change shows through both.
                                        selectedItems.put(position, mData.get(position));
                                        // The gallery page shows the icon directly, while the
                                        // horizontal strip rebinds the row to show it.
                                        if (isGalleryPage) {
                                            holder.ivSelect.setVisibility(View.VISIBLE);
                                        } else {
                                            notifyItemChanged(position);
                                        }

                                        if (onItemClickListener != null) {
                                            onItemClickListener.onItemClick(totalSelected, selectedItems);
                                        }
                                    }
                                }
                            }
                            return true;
                        }

                        // Moves, cancels and other actions return false, so a cancelled gesture
                        // neither toggles nor swipes.
                        default:
                            return false;
                    }
                }
            });

            StatusModel statusModel = mData.get(position);
            final String path = statusModel.getLocalPath();

            if (statusModel.isImage()) {
                holder.ivVideoIcon.setVisibility(View.GONE);

                try {
                    // The load is deferred with post and checks visibility when it runs. A cell
                    // that is hidden by then gets no image and keeps what it showed before.
                    holder.ivGalleryImage.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "run: ");
                            if (holder.ivGalleryImage.getVisibility() == View.VISIBLE) {
                                if (mContext != null) {
                                    AppUtils.loadLocalImage(mContext, path, holder.ivGalleryImage);
                                }
                            } else {
                                Log.d(TAG, "run: not visible");
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "onBindViewHolder: ", e);
                }
            } else {
                holder.ivVideoIcon.setVisibility(View.VISIBLE);
                // For videos, the thumbnail task and Picasso both load into the same ImageView
                // over a black background.
                holder.ivGalleryImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.black));
                new LoadVideoThumbnailTask(path, holder.ivGalleryImage).execute();
                // The video scheme prefix routes this request to the VideoRequestHandler
                // registered on the shared instance.
                picassoInstance.load(VideoRequestHandler.SCHEME_VIDEO + ":" + path).into(holder.ivGalleryImage);
            }

            // The tick icon is set from the model on every bind, which clears any tick left on a
            // recycled holder.
            if (statusModel.isSelected()) {
                holder.ivSelect.setVisibility(View.VISIBLE);
            } else {
                holder.ivSelect.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mData == null) return 0;
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow the index rather than the media item.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView ivSelect;
        private ImageView ivGalleryImage;
        private ImageView ivVideoIcon;

        public MyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            ivSelect = itemView.findViewById(R.id.iv_select);
            ivGalleryImage = itemView.findViewById(R.id.iv_gallery_image);
            ivVideoIcon = itemView.findViewById(R.id.iv_video_icon);
        }
    }

}
