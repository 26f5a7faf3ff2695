/*
 * Shows the items picked on an earlier screen as a full-size preview with a thumbnail strip, and
 * sends them out as statuses. onCreate copies the entries of the shared StatusData map into
 * pathList and sorts them by selection time. currentIndex marks the item on show, and every
 * caption edit, trim range, crop or rotate result is written back into that entry. Swipes and
 * thumbnail taps move currentIndex through setPreviewImage. Send walks pathList and stores each
 * item in the status database; videos marked as trimmed are first cut on a background executor and
 * stored from the trim callback with the new file path.
 */
package com.chat.android.status.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chat.android.R;
import com.chat.android.app.adapter.RItemAdapter;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.utils.VideoRequestHandler;
import com.chat.android.app.widget.AvnNextLTProDemiTextView;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.status.controller.StatusData;
import com.chat.android.status.controller.interfaces.OnSwipeTouchListener;
import com.chat.android.status.model.StatusModel;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import life.knowledge4.videotrimmer.K4LVideoTrimmerNew;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import life.knowledge4.videotrimmer.utils.BackgroundExecutor;
import life.knowledge4.videotrimmer.utils.TrimVideoUtils;

public class StatusCaptionActivity extends CoreActivity implements View.OnClickListener, OnTrimVideoListener, OnK4LVideoListener {
    private static final String TAG = StatusCaptionActivity.class.getSimpleName();
    /**
     * Working copy of the selected items, in thumbnail-strip order. currentIndex indexes into it,
     * and the adapter reads it directly, so any change to it needs a notify or a new adapter.
     */
    private ArrayList<StatusModel> pathList = new ArrayList<>();
    private ImageView selectimage, crop, rotate, delete;
    private EmojiconEditText edCaption;
    private RecyclerView image_recyclerview;
    /**
     * Last bitmap returned by a crop. Rotate always starts from this bitmap, not from the
     * previously rotated one.
     */
    private Bitmap myBitmap;
    private OnSwipeTouchListener onSwipeTouchListener;
    private int currentIndex = 0;
    private EmojIconActions emojIcon;
    private HorizontalAdapter horizontalAdapter;
    /**
     * Grows by 90 on each rotate tap and is applied to myBitmap as a whole. For example, three
     * taps rotate the cropped image by 270 degrees in total.
     */
    private int rotateangle = 0;
    private String from, mCurrentUserId;
    private Handler handler;
    /**
     * The same map object as StatusData's selectedGalleryItems. Deletes remove entries from it,
     * and onBackPressed hands it back.
     */
    private HashMap<Integer, StatusModel> selectedGalleryItems;
    /**
     * In seconds, while the trimmer reports milliseconds, so comparisons multiply it by 1000.
     */
    private static final int MAX_VIDEO_DURATION = 30;
    private K4LVideoTrimmerNew videoTrimmer;
    private LinearLayout trimmerLayoutHolder;
    private Picasso picassoInstance;
    private boolean videoTrimmingProblemFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_caption);

        handler = new Handler();

        VideoRequestHandler requestHandler = new VideoRequestHandler();
        // A separate Picasso instance with VideoRequestHandler added, so load strings prefixed
        // with VideoRequestHandler.SCHEME_VIDEO give a video frame for both the thumbnails and the
        // preview.
        picassoInstance = new Picasso.Builder(getApplicationContext()).addRequestHandler(requestHandler).build();

        SessionManager sessionManager = SessionManager.getInstance(StatusCaptionActivity.this);

        from = sessionManager.getCurrentUserID();
        mCurrentUserId = sessionManager.getCurrentUserID();

        ImageView back = (ImageView) findViewById(R.id.ibBack);
        selectimage = (ImageView) findViewById(R.id.selectimage);
        // The swipe listener must be built before it is attached here. The video trimmer reuses
        // the same listener later.
        setTouchListener(StatusCaptionActivity.this);
        selectimage.setOnTouchListener(onSwipeTouchListener);
        trimmerLayoutHolder = (LinearLayout) findViewById(R.id.trimmer_view_holder);
        ImageView send = (ImageView) findViewById(R.id.iv_send_btn);
        delete = (ImageView) findViewById(R.id.delete);

        ImageView emoji = (ImageView) findViewById(R.id.emojiButton);
        crop = (ImageView) findViewById(R.id.crop);
        rotate = (ImageView) findViewById(R.id.rotate);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        View rootView = findViewById(R.id.mainRelativeLayout);
        AvnNextLTProDemiTextView txtsendername = (AvnNextLTProDemiTextView) findViewById(R.id.sendername);
        edCaption = (EmojiconEditText) findViewById(R.id.ed_caption);
        image_recyclerview = (RecyclerView) findViewById(R.id.image_recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        image_recyclerview.setLayoutManager(mLayoutManager);
        Intent recintent = getIntent();
        txtsendername.setText(recintent != null ? recintent.getStringExtra("phoneno") : "");

        back.setOnClickListener(this);
        emojIcon = new EmojIconActions(this, rootView, edCaption, emoji);
        emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojIcon.ShowEmojIcon();
            }
        });
        emojIcon.setIconsIds(R.drawable.ic_action_keyboard, R.drawable.smiley);
        emojIcon.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
                Log.e("", "Keyboard opened!");
            }

            @Override
            public void onKeyboardClose() {
                Log.e("", "Keyboard Closed!");
            }
        });

        emojIcon.setUseSystemEmoji(false);
        // The watcher copies every caption edit into the current item. setPreviewImage's setText
        // also fires it, which is why currentIndex has to be updated before that call.
        edCaption.addTextChangedListener(watch);

        send.setOnClickListener(this);
        crop.setOnClickListener(this);
        rotate.setOnClickListener(this);
        delete.setOnClickListener(this);

        // A tap on a thumbnail previews that position, which also moves currentIndex; long clicks
        // do nothing.
        image_recyclerview.addOnItemTouchListener(
                new RItemAdapter(this, image_recyclerview, new RItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        setPreviewImage(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {


                    }
                })
        );

        // Copies every value of the shared map into pathList. The map's keys are only logged, so
        // order comes from the sort below and not from the keys.
        if (StatusData.getInstance().selectedGalleryItems != null) {
            selectedGalleryItems = StatusData.getInstance().selectedGalleryItems;
            pathList.clear();
            if (selectedGalleryItems.size() > 0) {
                Set<Integer> integerSet = selectedGalleryItems.keySet();
                Iterator<Integer> integerIterator = integerSet.iterator();
                while (integerIterator.hasNext()) {
                    int k = integerIterator.next();

                    Log.d(TAG, "onCreate: " + k);

                    StatusModel model = selectedGalleryItems.get(k);
                    model.getTimeSelected();
                    pathList.add(model);
                }
            }
        }
        if (pathList.size() > 0) {
            // On KitKat and above this orders by ascending selection time. For example, items
            // selected at times 300, 100 and 200 end up as 100, 200, 300, so the first-selected
            // item is previewed first.
            Collections.sort(pathList, new Comparator<StatusModel>() {
                @Override
                public int compare(StatusModel statusModel, StatusModel statusModel2) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        long f1 = statusModel.getTimeSelected();
                        long f2 = statusModel2.getTimeSelected();
                        if (f1 < f2) {
                            return -1;
                        } else if (f1 == f2) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }

                    return -1;
                }
            });
        }


        // Previews the first sorted item and sets currentIndex to 0 before the strip gets its
        // adapter.
        setPreviewImage(0);

        setAdapter();
    }

    /**
     * Thumbnail strip adapter reading pathList directly. Each bind sets the video icon's
     * visibility in both branches, because recycled rows keep whatever state they had before.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listrow_status_gallery_caption, parent, false);


            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            if (pathList != null && pathList.get(position) != null) {

                final StatusModel statusModel = pathList.get(position);

                if (statusModel.isVideo()) {

                    holder.ivVideoIcon.setVisibility(View.VISIBLE);

                    // Video thumbnails get a black background and go through the video-aware
                    // Picasso instance. Images go through AppUtils.loadLocalImage instead.
                    holder.listimage.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                    picassoInstance.load(VideoRequestHandler.SCHEME_VIDEO + ":" + statusModel.getLocalPath()).into(holder.listimage);

                } else {

                    AppUtils.loadLocalImage(StatusCaptionActivity.this, statusModel.getLocalPath(), holder.listimage);
                    holder.ivVideoIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return pathList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView listimage, ivVideoIcon;

            public MyViewHolder(View view) {

                super(view);

                listimage = (ImageView) view.findViewById(R.id.listimage);
                ivVideoIcon = (ImageView) view.findViewById(R.id.video_icon);
            }
        }
    }

    /**
     * Swaps in a fresh trimmer for the given path, so the holder only ever contains the trimmer of
     * the video now shown. This activity is registered as both the trim listener and the video
     * listener, so onVideoPrepared and getCurrentPosition write into pathList at currentIndex.
     */
    private void initAndShowVideoTrimmer(String path) {

        LayoutInflater trimmerInflator = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View vidTrimmerView = trimmerInflator.inflate(R.layout.status_video_trimmer_layout, null);

        trimmerLayoutHolder.removeAllViews();

        videoTrimmer = (K4LVideoTrimmerNew) vidTrimmerView.findViewById(R.id.trimmer_view);

        videoTrimmer.setVideoURI(Uri.parse(path));

        trimmerLayoutHolder.addView(videoTrimmer);


        // Shares the swipe listener, so paging left and right still works while a video is on
        // show.
        videoTrimmer.setOnTouchListener(onSwipeTouchListener);

        videoTrimmer.setVisibility(View.VISIBLE);

        videoTrimmer.setOnTrimVideoListener(this);

        videoTrimmer.setOnK4LVideoListener(this);

        //to display video information such as video size etc
        videoTrimmer.setVideoInformationVisibility(true);
    }


    /**
     * Publishes the map back to StatusData, including any removals made by delete, so the previous
     * screen sees the current selection.
     */
    @Override
    public void onBackPressed() {

        StatusData.getInstance().selectedGalleryItems = selectedGalleryItems;
        super.onBackPressed();
    }

    //shows the previous or next image if available
    private void swipe(int incrementby) {
        try {
            int newindex = currentIndex + incrementby;
            if (newindex >= 0 && pathList != null && newindex < pathList.size() && pathList.get(newindex) != null) {
                setPreviewImage(newindex);
                image_recyclerview.getLayoutManager().scrollToPosition(newindex);
            }

        } catch (Exception e) {
            Log.e(TAG, "swipe: ", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The image loader built in onCreate goes with the screen.
        picassoInstance.shutdown();
    }


    /**
     * Drops any pending runnables on the handler, including the range-restore posted by
     * onVideoPrepared, so none of them touch the trimmer after the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setTouchListener(Context ctx) {
        onSwipeTouchListener = new OnSwipeTouchListener(ctx) {


            public void onSwipeRight() {
                super.onSwipeRight();

                swipe(-1);

            }

            public void onSwipeLeft() {
                super.onSwipeLeft();
                Log.d(TAG, "onSwipeLeft: ");
                swipe(1);


            }

        };
    }

    //sets the main preview imageview
    private void setPreviewImage(int current) {

        StatusModel statusModel = pathList.get(current);

        if (statusModel != null) {
            if (statusModel.isVideo()) {

                hideMenuItems();

                selectimage.setVisibility(View.GONE);

                initAndShowVideoTrimmer(statusModel.getLocalPath());

                // Also loads a frame of the video into the image view, even though that view is
                // hidden here.
                picassoInstance.load(VideoRequestHandler.SCHEME_VIDEO + ":" + statusModel.getLocalPath()).into(selectimage);

            } else {

                selectimage.setVisibility(View.VISIBLE);

                if (videoTrimmer != null) {
                    videoTrimmer.setVisibility(View.GONE);
                }

                showMenuItems();


                AppUtils.loadLocalImage(StatusCaptionActivity.this, statusModel.getLocalPath(), selectimage);

            }

            this.currentIndex = current;
            edCaption.setText(pathList.get(current).getCaption());
        }
    }

    /**
     * For images only the delete button is made visible; crop and rotate are set to gone.
     */
    private void showMenuItems() {

        delete.setVisibility(View.VISIBLE);
        rotate.setVisibility(View.GONE);
        crop.setVisibility(View.GONE);
    }

    private void hideMenuItems() {

        rotate.setVisibility(View.GONE);
        crop.setVisibility(View.GONE);
    }

    /**
     * Builds a new adapter over pathList, which is used both at startup and after a delete to
     * redraw the whole strip.
     */
    private void setAdapter() {

        horizontalAdapter = new HorizontalAdapter();
        image_recyclerview.setAdapter(horizontalAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel from any request empties the list and closes this screen.
        // The crop branch below also requires RESULT_OK, so it does nothing after a cancel.
        if (resultCode == RESULT_CANCELED) {

            pathList.clear();

            finish();
        }

        // A crop result is compressed, shown in the preview, kept in myBitmap for later rotations,
        // and written to a new file by saveImage.
        if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {

                Uri uri = Crop.getOutput(data);

                String path = uri.getPath();

                File file = new File(path);

                Bitmap compressedBitmap = Compressor.getDefault(StatusCaptionActivity.this).compressToBitmap(file);
                selectimage.setImageBitmap(compressedBitmap);
                myBitmap = compressedBitmap;
                saveImage(compressedBitmap);
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the message image folder, creating the
     * folder if needed. It then points the current item at the new file and refreshes the
     * thumbnails. Write errors are only logged, and the path is updated either way.
     */
    private void saveImage(Bitmap image) {
        File dir = new File(MessageFactory.IMAGE_STORAGE_PATH);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The file name uses a random number from 0 to 9999, for example Image-42.jpg. A file
        // already holding that name is deleted first, so a clash overwrites the older image.
        Random random = new Random();
        int i = random.nextInt(10000);
        String path = "Image-" + i + ".jpg";

        File file = new File(dir, path);

        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fileOutputStream;

        try {
            fileOutputStream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {

            Log.e(TAG, "saveImage: ", e);
        }

        pathList.get(currentIndex).setLocalPath(file.getAbsolutePath());

        if (horizontalAdapter != null) {
            horizontalAdapter.notifyDataSetChanged();
        }
    }

    TextWatcher watch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Posted to the edit box, so the store runs after the current change is applied and
            // uses whatever currentIndex holds at that moment. The text is trimmed before storing,
            // so "  hi " is saved as "hi".
            edCaption.post(new Runnable() {
                @Override
                public void run() {
                    if (currentIndex > -1 && pathList.size() > 0)
                        pathList.get(currentIndex).setCaption(edCaption.getText().toString().trim());
                }
            });

        }
    };

    /**
     * Asks for a square crop written to the fixed cache file "cropped", so each crop replaces the
     * previous one. The result comes back through onActivityResult with Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(StatusCaptionActivity.this);
    }

    @Override
    public void onClick(View view) {

        Log.d(TAG, "onClick: ");


        switch (view.getId()) {

            // Back from the toolbar reports a cancel to the caller and then empties the working
            // list.
            case R.id.ibBack:

                setResult(RESULT_CANCELED, new Intent());
                finish();
                pathList.clear();

                break;
            case R.id.iv_send_btn:

                Log.d(TAG, "onClick: send button");

                // i counts items from 1, so the progress text reads, for example, "Processing
                // status 2/3" for the second of three items.
                if (pathList != null && pathList.size() > 0) {

                    int i = 0;

                    for (final StatusModel statusModel : pathList) {

                        i++;

                        if (statusModel.isVideo()) {

                            // Only trimmed videos go through the trimmer. Untrimmed videos and all
                            // images are inserted at once with their original paths.
                            if (statusModel.isTrimmed()) {

                                initProgress("Processing status " + i + "/" + pathList.size(), false);
                                showProgressDialog();

                                BackgroundExecutor.execute(
                                        new BackgroundExecutor.Task("", 0L, "") {
                                            @Override
                                            public void execute() {
                                                try {

                                                    int endPosition = statusModel.getVideoEndPosition();

                                                    Log.d(TAG, "uploadStatus: " + endPosition);

                                                    // Trimmed output goes into the root of external
                                                    // storage. The item's start and end positions, as
                                                    // reported by the trimmer callbacks, give the range.
                                                    final String destinationDir = Environment.getExternalStorageDirectory().getPath() + File.separator;

                                                    TrimVideoUtils.startTrim(new File(statusModel.getLocalPath()), destinationDir, statusModel.getVideoStartPosition(), endPosition, new OnTrimVideoListener() {
                                                        @Override
                                                        public void onTrimStarted() {

                                                        }

                                                        @Override
                                                        public void getResult(Uri uri) {

                                                            if (uri != null) {

                                                                Log.d(TAG, "getResult: " + uri.getPath());

                                                                if (uri.getPath() != null) {

                                                                    // The trimmed file replaces the item's local path
                                                                    // before insertion, so the stored status points at
                                                                    // the cut video. A result URI with no path skips the
                                                                    // insert and only sets the flag.
                                                                    statusModel.setLocalPath(uri.getPath());

                                                                    CoreController.getStatusDB(getApplicationContext()).insertNewStatus(Collections.singletonList(statusModel), mCurrentUserId);


                                                                } else {

                                                                    videoTrimmingProblemFound = true;
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void cancelAction() {

                                                        }

                                                        @Override
                                                        public void onError(String message) {

                                                        }

                                                        @Override
                                                        public void getCurrentPosition(int currentPosition, int totalDuration) {

                                                        }
                                                    });

                                                } catch (Exception e) {
                                                    Log.e(TAG, "uploadStatus: ", e);
                                                }
                                            }
                                        });

                            } else {

                                CoreController.getStatusDB(getApplicationContext()).insertNewStatus(Collections.singletonList(statusModel), mCurrentUserId);
                            }

                        } else {

                            CoreController.getStatusDB(getApplicationContext()).insertNewStatus(Collections.singletonList(statusModel), mCurrentUserId);
                        }
                    }

                    // Runs straight after the loop, without waiting for the background trim tasks
                    // started above.
                    hideProgressDialog();
                }

                // The caller receives RESULT_STATUS_SENT as soon as the loop ends, and this screen
                // closes.
                setResult(StatusAddActivity.RESULT_STATUS_SENT, new Intent());
                finish();

                break;
            case R.id.crop:

                // Crops the current item from its local file path.
                beginCrop(Uri.fromFile(new File(pathList.get(currentIndex).getLocalPath())));

                break;
            case R.id.rotate:

                rotateangle += 90;

                // RotateBitmap returns null when rotation fails, for example when no crop has set
                // myBitmap yet. In that case the preview and the file stay unchanged.
                Bitmap bitmap = RotateBitmap(myBitmap, rotateangle);

                if (bitmap != null) {

                    selectimage.setImageBitmap(bitmap);

                    saveImage(bitmap);
                }

                break;
            case R.id.delete:

                // Deleting is only done while more than one item remains; deleting the last item
                // just closes the screen. The removed item's trim range is reset to 0 first. It is
                // then taken out of both pathList and the shared map, so the earlier screen no
                // longer sees it as selected.
                if (pathList == null) {
                    return;
                } else if (pathList.size() > 1) {

                    try {
                        if (currentIndex < pathList.size()) {

                            pathList.get(currentIndex).setVideoStartPosition(0);

                            pathList.get(currentIndex).setVideoEndPosition(0);

                            StatusModel statusModel = pathList.get(currentIndex);

                            pathList.remove(currentIndex);

                            try {
                                // Removes the first map value equal to the removed model. A
                                // failure here is logged and does not stop the delete.
                                selectedGalleryItems.values().remove(statusModel);
                            } catch (Exception e) {
                                Log.e(TAG, "onClick: ", e);
                            }
                        }

                        if (pathList.size() > 0) {
                            // After a delete the strip is rebuilt and the preview jumps back to
                            // item 0. When one item is left the strip is hidden, because there is
                            // nothing to swipe between.
                            setAdapter();
                            if (pathList.size() > 0) {
                                setPreviewImage(0);
                                currentIndex = 0;

                                if (pathList.size() == 1) {
                                    image_recyclerview.setVisibility(View.GONE);
                                    currentIndex = 0;
                                } else {
                                    image_recyclerview.setVisibility(View.VISIBLE);
                                }
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onClick: ", e);
                    }
                } else {

                    finish();
                }


                break;


        }
    }

    /**
     * Rotates by the given degrees around the origin with filtering on. Any exception, including a
     * null source, makes it return null rather than throw.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onTrimStarted() {

        Log.d(TAG, "onTrimStarted: ");
    }

    @Override
    public void getResult(Uri uri) {

        if (uri != null)
            if (uri.getPath() != null)
                Log.d(TAG, "getResult: " + uri.getPath());
    }

    @Override
    public void cancelAction() {

        Log.d(TAG, "cancelAction: ");
    }

    @Override
    public void onError(String message) {

        Log.d(TAG, "onError: " + message);
    }

    /**
     * Stores the two reported values as the current item's trim range and marks it trimmed. Any
     * movement reported by the trimmer therefore makes send cut the video.
     */
    @Override
    public void getCurrentPosition(int startPosition, int endPosition) {

        Log.d(TAG, "getCurrentPosition: " + startPosition);
        Log.d(TAG, "getCurrentPosition: " + endPosition);

        pathList.get(currentIndex).setVideoStartPosition(startPosition);
        pathList.get(currentIndex).setVideoEndPosition(endPosition);
        pathList.get(currentIndex).setTrimmed(true);
    }

    /**
     * totalDuration is in milliseconds. A 45000 ms video is over 30 * 1000, so it is marked
     * trimmed and will be cut on send even if the range is never touched.
     */
    @Override
    public void onVideoPrepared(int totalDuration) {

        Log.d(TAG, "onVideoPrepared: ");

        if (totalDuration > (MAX_VIDEO_DURATION * 1000)) {
            pathList.get(currentIndex).setTrimmed(true);
        }

        // Posted so the trimmer is set up after this callback returns. A saved range is restored
        // only when either bound is above 0, so an item whose range was reset to 0 by delete keeps
        // the trimmer's own default. Time frames are refreshed in every case.
        handler.post(new Runnable() {
            @Override
            public void run() {


                int startPosition = pathList.get(currentIndex).getVideoStartPosition();

                int endPosition = pathList.get(currentIndex).getVideoEndPosition();

                Log.d(TAG, "K4LVideoTrimmerNew run: " + startPosition);
                Log.d(TAG, "K4LVideoTrimmerNew run: " + endPosition);

                if (startPosition > 0 || endPosition > 0) {

                    videoTrimmer.setStartPosition(startPosition);

                    videoTrimmer.setEndPosition(endPosition);

                    videoTrimmer.setRangeSeekBar();
                }

                videoTrimmer.setTimeFrames();
            }
        });

    }

}
