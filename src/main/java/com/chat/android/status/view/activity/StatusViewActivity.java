/*
 * Shows one user's status items (images and videos) full screen, one after another, with a
 * segmented progress bar that advances through them and closes the screen after the last one.
 * onCreate reads the intent extras, builds the viewers bottom sheet, then calls setData,
 * setStories and loadImageOrVideo, which moves currentIndex from -1 to 0. After that the progress
 * view's onNext, onPrev and onComplete callbacks drive the index. Each load pauses the progress
 * view until the image or video is ready, then resumes it. Touches on the media pause it, step
 * between items, or swipe to the previous or next user by relaunching this activity. The viewer
 * can reply with text or a recorded audio clip, and the owner can see viewers, delete or forward.
 */
package com.chat.android.status.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.android.R;
import com.chat.android.app.dialog.CommonAlertDialog;
import com.chat.android.app.dialog.CustomAlertDialog;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.utils.MyExoPlayer;
import com.chat.android.app.utils.MyExoPlayerListener;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.message.AudioMessage;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.model.MessageItemChat;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;
import com.chat.android.status.controller.StatusSocketEvents;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.model.StatusHistoryModel;
import com.chat.android.status.model.StatusListModel;
import com.chat.android.status.model.StatusModel;
import com.chat.android.status.view.adapter.StatusSeenByAdapter;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import jp.shts.android.storiesprogressview.StoriesProgressView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Handles stories display, pausing stories
 * and takes user to the next story or previous story
 */

public class StatusViewActivity extends CoreActivity implements StoriesProgressView.StoriesListener
        , View.OnClickListener, View.OnLongClickListener, CommonAlertDialog.DialogListener {

    /**
     * Width in pixels, filled by getScreenWidth in onResume and again in onTap while it is still
     * 0. While it is 0, onTap has no left zone and every tap skips forward.
     */
    private int screenWidth;
    private static final String TAG = "StatusViewActivity";
    /**
     * Set only by pausePlayer and cleared by resumePlayer and by each new load. resumePlayer does
     * nothing unless it is set. The video-ready callback will not resume the progress view while
     * it is set.
     */
    private boolean isPlayerPaused = false;

    /**
     * Comes from the intent and is shown at first. loadImageOrVideo replaces it with the formatted
     * upload time of the current item when that time is non-empty.
     */
    private String statusUploadedTime = "";
    /**
     * Set on ACTION_DOWN. onTap treats a release less than 500 ms later as a tap that steps; a
     * longer hold only paused playback.
     */
    private long pressTime = 0L;
    private Toolbar toolbar;
    private ImageView ivEye;
    private TextView tvViewCount;
    private TextView tvStatusTime;
    private TextView tvCaption;
    private SimpleExoPlayerView mExoPlayerView;
    private MyExoPlayer mMyExoPlayer;
    /**
     * Starts at -1 so that the first forward load selects index 0. The menu, delete, forward, text
     * reply and audio reply all read data.get(currentIndex).
     */
    private int currentIndex = -1;
    /**
     * True when the signed-in user's own statuses are shown: media comes from local paths, the
     * view count and eye are visible, and reply, mute and swipe to other users are off.
     */
    private boolean isMyStatus = false;
    /**
     * When true, setData loads only the single status named by currentStatusId instead of all of
     * the user's statuses.
     */
    private boolean isMySingleStatus = false;
    /**
     * Progress segment length for an image, in milliseconds.
     */
    private static final long IMAGE_DURATION = 5000L;
    /**
     * Horizontal travel in pixels between down and up. Beyond it the gesture counts as a swipe to
     * another user; within it the gesture goes to onTap.
     */
    private static final int MIN_DISTANCE = 150;
    /**
     * Status items of the user being shown, in display order. setData replaces the list.
     */
    private List<StatusModel> data = new ArrayList<>();
    /**
     * Delay in milliseconds for every posted pause or resume of the progress view and for opening
     * the viewers sheet.
     */
    private static final int PAUSE_DELAY = 100;
    private static final int RESUME_DELAY = 90;
    private String currentStatusId = "";
    private String currentUserId = "";
    /**
     * Set from the show_popup extra. While it is true, a ready video does not restart the progress
     * view. The viewers sheet opens on its own 100 ms after creation, and closing the sheet clears
     * the flag.
     */
    private boolean showPopup = false;

    private ProgressBar progressBar;
    private StoriesProgressView storiesProgressView;
    private BottomSheetDialog mBottomSheetDialog;
    private RecyclerView rvSeenBy;
    private View statusReplyContainer;
    private ImageView ivStatusImage;
    private TextView tvBottomSheetViewCount;

    /**
     * Set by recordAudio so that a second click cannot start another recorder. Cleared on every
     * ACTION_UP of the record button.
     */
    private boolean audioRecordStarted = false;
    private ImageView ivStatusReplyRecording;
    private ImageView ivStatusReplySmile;
    private ImageView ivStatusReplyKeyboard;
    private EmojiconEditText edStatusReply;
    private MediaRecorder audioRecorder;
    /**
     * Output file of the running recording. The touch listener clears it to "" once it has taken
     * the path.
     */
    private String audioRecordPath;
    private Handler handler;
    private TextView tvStatusReplyDesc;
    private ImageView ivStatusReplyDesc;
    private ImageView ivStatusReplyPreview;

    /**
     * Viewers of the current item. Each load replaces it, and fetchSeenByMemebersData reads it
     * when the sheet opens.
     */
    private List<StatusHistoryModel> statusViewHistoryList = new ArrayList<>();

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int AUDIO_RECORD_PERMISSION_REQUEST_CODE = 14;
    private Chronometer myChronometer;
    EmojIconActions emojIcon;
    /**
     * X position of the last ACTION_DOWN on the media views. ACTION_UP subtracts it to tell a
     * swipe from a tap.
     */
    private float firstTouchPosition;

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onMessageEvent receives acks only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_view);
        final View rootView = findViewById(R.id.root_view);

        // Created on the main thread. It queues the server ack so that the ack runs after the load
        // work already in progress.
        handler = new Handler();
        storiesProgressView = (StoriesProgressView) findViewById(R.id.status_progress_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        ivStatusImage = (ImageView) findViewById(R.id.iv_status_image);
        ivStatusReplyDesc = (ImageView) findViewById(R.id.iv_status_reply_desc_icon);
        tvViewCount = (TextView) findViewById(R.id.tv_my_status_view_count);
        ivEye = (ImageView) findViewById(R.id.iv_my_status_eye);

        ImageView ivProfileIcon = (ImageView) findViewById(R.id.iv_profile_icon);

        statusReplyContainer = findViewById(R.id.reply_layout);
        statusReplyContainer.setOnClickListener(this);

        findViewById(R.id.status_send_btn).setOnClickListener(this);

        ivStatusReplyPreview = (ImageView) findViewById(R.id.iv_status_reply_preview);
        ivStatusReplyRecording = (ImageView) findViewById(R.id.iv_status_reply_record);
        ImageView ivStatusReplySend = (ImageView) findViewById(R.id.iv_status_reply_send);

        ivStatusReplyRecording.setOnClickListener(this);
        ivStatusReplySend.setOnClickListener(this);
        // The button has both a touch listener and a click listener. The click starts recording
        // through onClick; releasing the button ends it in audioRecordTouchListener.
        ivStatusReplyRecording.setOnTouchListener(audioRecordTouchListener);
        ivStatusReplyRecording.setOnLongClickListener(this);

        edStatusReply = (EmojiconEditText) findViewById(R.id.ed_status_reply_content);
        ivStatusReplyKeyboard = (ImageView) findViewById(R.id.iv_status_reply_keyboard);
        ivStatusReplySmile = (ImageView) findViewById(R.id.iv_status_reply_smile);
        TextView tvStatusReplyTitle = (TextView) findViewById(R.id.status_reply_title);
        tvStatusReplyDesc = (TextView) findViewById(R.id.status_reply_desc);
        myChronometer = (Chronometer) findViewById(R.id.chronometer);

        mExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.status_video_player_view);
        TextView tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
        tvStatusTime = (TextView) findViewById(R.id.tv_status_uploaded_time);
        tvCaption = (TextView) findViewById(R.id.tv_status_caption);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_status_reply).setOnClickListener(this);

        ivStatusReplyKeyboard.setOnClickListener(this);

        // One listener serves both media views. It tells them apart by view id, so only touches on
        // the video view pause or resume the player.
        ivStatusImage.setOnTouchListener(onTouchListener);
        mExoPlayerView.setOnTouchListener(onTouchListener);

        ivStatusReplySmile.setOnClickListener(this);


        // Binds the emoji popup to the root view, the reply field and the smile icon. The two
        // drawables are the icons the library switches between.
        emojIcon = new EmojIconActions(this, rootView, edStatusReply, ivStatusReplySmile);
        emojIcon.setIconsIds(R.drawable.ic_action_keyboard, R.drawable.smile);
        emojIcon.setUseSystemEmoji(false);
        emojIcon.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {

            }

            @Override
            public void onKeyboardClose() {

            }
        });

        // Every edit updates setSendIconVisiblity, so the send button and the record button swap
        // as the field fills or empties.
        edStatusReply.addTextChangedListener(new TextWatcher() {

            // If Edittext changes .....
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSendIconVisiblity(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A missing extra leaves the boolean defaults false and the strings null. A null
        // currentUserId then reaches the name, profile and status lookups.
        try {
            if (getIntent() != null) {
                isMyStatus = getIntent().getBooleanExtra("my_status", false);
                isMySingleStatus = getIntent().getBooleanExtra("my_status_single", false);
                showPopup = getIntent().getBooleanExtra("show_popup", false);
                currentUserId = getIntent().getStringExtra("user_id");
                currentStatusId = getIntent().getStringExtra("id");
                statusUploadedTime = getIntent().getStringExtra("status_uploaded_time");
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate: ", e);
        }

        // For the owner there is no reply or menu. The view count and eye both open the viewers
        // sheet through onClick.
        if (isMyStatus) {
            findViewById(R.id.tv_status_reply).setVisibility(View.GONE);
            findViewById(R.id.iv_reply_arrow).setVisibility(View.GONE);
            findViewById(R.id.iv_menu_icon).setVisibility(View.GONE);

            tvProfileName.setText(getString(R.string.my_status));
            tvViewCount.setVisibility(View.VISIBLE);
            ivEye.setVisibility(View.VISIBLE);

            tvViewCount.setOnClickListener(this);
            ivEye.setOnClickListener(this);
        } else {
            // The name is also used in the reply panel title, for example "Sam . Status".
            String nameById = StatusUtil.getNameById(this, currentUserId);
            tvProfileName.setText(nameById);
            tvStatusReplyTitle.setText(nameById + " . Status");

            findViewById(R.id.iv_menu_icon).setOnClickListener(this);
        }

        // The sheet must exist before the show_popup click can fill it. setData loads the first
        // item so that its viewer history is in place when the delayed click fires.
        setBottomSheetDialog();
        setData();

        if (showPopup) {
            // The eye click is delayed by 100 ms, so the first item has loaded before
            // setBottomSheetAdapterAndShow reads its viewers.
            ivEye.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ivEye.performClick();
                }
            }, 100);
        }

        StatusUtil.setProfileImage(ivProfileIcon, this, "", currentUserId);
    }


    /**
     * Plays a video item. A new MyExoPlayer is created each time, and the progress view stays
     * paused until the player reports STATE_READY. It then resumes after PAUSE_DELAY, unless the
     * popup is showing or the player was paused. On completion, skip() ends the segment, which
     * leads to onNext. On error only the spinner is hidden.
     */
    private void loadVideo(final StatusModel model) {
        Log.d(TAG, "loadVideo: ");
        mExoPlayerView.setVisibility(View.VISIBLE);
        ivStatusImage.setVisibility(View.INVISIBLE);
        mMyExoPlayer = new MyExoPlayer();
        isPlayerPaused = false;
        progressBar.setVisibility(View.VISIBLE);
        ivStatusReplyDesc.setImageResource(R.drawable.video);
        tvStatusReplyDesc.setText(getString(R.string.video));
        StatusUtil.setImage(this, ivStatusReplyPreview, model);
        // The pause is posted with PAUSE_DELAY, and the ready-state resume is posted with the same
        // delay after readiness. So a resume always runs after this pause: a pause posted at time
        // T runs at T+100, and a ready event at R ≥ T runs its resume at R+100.
        pauseStoryView();

        mMyExoPlayer.loadPlayer(this, 1, mExoPlayerView, new MyExoPlayerListener() {
            @Override
            public void onError() {
                Log.d(TAG, "#####onError: ");
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "#####onCompleted: ");
                storiesProgressView.skip();
            }

            @Override
            public void onStartPlaying() {
                Log.d(TAG, "#####onStartPlaying: ");
            }

            @Override
            public void onVideoChanged(boolean playing, boolean playWhenReady) {
                Log.d(TAG, "#####onVideoChanged: ");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.d(TAG, "#####onPlayerStateChanged: " + playbackState);

                if (playbackState == ExoPlayer.STATE_READY) {
                    Log.d(TAG, "onPlayerStateChanged: start playing");
                    progressBar.setVisibility(View.GONE);
                    if (!showPopup && !isPlayerPaused) {
                        storiesProgressView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                storiesProgressView.resume();
                            }
                        }, PAUSE_DELAY);
                    }
                }
            }
        });

        // Controls are hidden so that touches reach onTouchListener. Own statuses play the stored
        // local file; others stream from the server path.
        mExoPlayerView.setUseController(false);
        if (isMyStatus) {
            mMyExoPlayer.setMediaSource(mMyExoPlayer.getMediaSourceFromLocalFile(this, model.getLocalPath()));
        } else {
            mMyExoPlayer.setMediaSource(mMyExoPlayer.getMediaSourceFromUrl(this, model.getServerPath()));
        }
        play();
    }

    /**
     * grantResults follows the order of the requested permissions: storage write at index 0 and
     * audio recording at index 1. Only a toast confirms success; the user must tap record again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            if (requestCode == AUDIO_RECORD_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
                boolean writePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean recordPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if (writePermission && recordPermission) {
                    Toast.makeText(this, "Now you can record and share audio", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onRequestPermissionsResult: ", e);
        }
    }

    private void sendAudioMessage(String audioRecordPath, String durationStr, int type) {
        Log.d("AudioFIleupload", audioRecordPath + "  ___    " + durationStr + "   ___   " + type);

        // The factory result is cast to AudioMessage; the JSON object comes from its
        // getMessageObject call.
        final AudioMessage audioMessage = (AudioMessage) MessageFactory.getMessage(3, this);
        // Sent to the status owner like a text reply: the clip is uploaded, then sent as ReplyMessage.
        StatusModel statusModel = data.get(currentIndex);
        try {
            JSONObject audioObject = (JSONObject) audioMessage.getMessageObject(statusModel.getUserId(), audioRecordPath, durationStr, false);
            // recordId and reply_type tie the uploaded clip to the status it answers.
            audioObject.put("recordId", statusModel.getRecordId());
            audioObject.put("reply_type", "status");
            MessageItemChat messageItemChat = audioMessage.createMessageItem(true, audioRecordPath, durationStr, "0",
                    statusModel.getUserId(), SessionManager.getInstance(this).getnameOfCurrentUser());
            messageItemChat.setReplyType("1");
            messageItemChat.setStatusReply(true);
            messageItemChat.setStatusDocId(statusModel.getDocId());
            // The chat item is stored locally, marked as a status reply with the status docId,
            // before the upload starts.
            CoreController.getDBInstance(this).updateChatMessage(messageItemChat, "single");
            new FileUploadDownloadManager(this).startFileUpload(EventBus.getDefault(), audioObject);
        } catch (Exception e) {
            Log.e(TAG, "sendAudioMessage: ", e);
        }
        // Runs even when building or uploading the message threw, so the screen always closes
        // after Send.
        finish();
    }


    /**
     * The dialog cannot be dismissed by tapping outside. Send passes the file and its mm:ss length
     * on; Cancel sends nothing and leaves the file on disk.
     */
    private void showAudioRecordSentAlert(final String audioRecordPath, final String durationStr) {

        CustomAlertDialog dialog = new CustomAlertDialog();
        dialog.setMessage("You want send this recorded audio?");
        dialog.setPositiveButtonText("Send");
        dialog.setNegativeButtonText("Cancel");
        dialog.setCancelable(false);
        dialog.setCustomDialogCloseListener(new CustomAlertDialog.OnCustomDialogCloseListener() {
            @Override
            public void onPositiveButtonClick() {
                sendAudioMessage(audioRecordPath, durationStr, 1);
            }

            @Override
            public void onNegativeButtonClick() {

            }
        });

        dialog.show(getSupportFragmentManager(), "Record Alert");
    }

    /**
     * Returns minutes within the hour and seconds, each zero-padded, and does not print the hours.
     * For example, 83,500 ms gives minutes 1 and seconds 23, so "01:23". 3,725,000 ms gives
     * "02:05".
     */
    private String getTimeString(long durationMillis) {

        StringBuffer buf = new StringBuffer();

        long hours = durationMillis / 3600000;
        long minutes = (durationMillis % 3600000) / 60000;
        int seconds = (int) (((durationMillis % 3600000) % 60000) / 1000);

        buf.append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    /**
     * Starts playback only when the video view is visible, which loadVideo ensures for video
     * items.
     */
    private void play() {
        if (mMyExoPlayer != null && mExoPlayerView.getVisibility() == View.VISIBLE) {
            mMyExoPlayer.play();
        }
    }

    /**
     * Fills data with the single status currentStatusId when isMySingleStatus is set (a fixed-size
     * list from Arrays.asList), otherwise with every status of currentUserId. It then builds the
     * progress segments.
     */
    private void setData() {
        tvStatusTime.setText(statusUploadedTime);
        data = CoreController.getStatusDB(StatusViewActivity.this).getParticularPersonStatusList(currentUserId);
        if (isMySingleStatus) {
            data = Arrays.asList(CoreController.getStatusDB(StatusViewActivity.this).getParticularStatus(currentStatusId));
        } else {
            data = CoreController.getStatusDB(StatusViewActivity.this).getParticularPersonStatusList(currentUserId);
        }
        setStories();
    }

    /**
     * Builds one progress segment per status. Images get IMAGE_DURATION. Videos use the length
     * read from the file: the local path for your own status, otherwise the server path. A length
     * of zero or less falls back to 30 s. For example, [image, 12 s video, unreadable video] gives
     * {5000, 12000, 30000}. Null entries keep 0. With null or empty data the progress view is
     * hidden and nothing loads.
     */
    private void setStories() {
        if (data != null && data.size() > 0) {
            Log.d(TAG, "setData() data size: " + data.size());
            // Durations are set later with setStoriesCountWithDurations, once every item's length
            // is known.
            storiesProgressView.setStoriesCount(data.size());
            long duration = 0L;
            long[] durations = new long[data.size()];
            for (int i = 0; i < data.size(); i++) {

                StatusModel statusModel = data.get(i);
                if (statusModel != null) {
                    if (statusModel.isImage()) {
                        duration = IMAGE_DURATION;
                    } else {
                        if (isMyStatus) {
                            duration = StatusUtil.getVideoDuration(statusModel.getLocalPath(), false);
                        } else {
                            duration = StatusUtil.getVideoDuration(statusModel.getServerPath(), true);
                        }

                        if (duration <= 0L) {
                            duration = 30000L;
                        }
                    }

                    durations[i] = duration;
                }
            }

            storiesProgressView.setStoriesCountWithDurations(durations);
            storiesProgressView.setStoriesListener(this);
            storiesProgressView.startStories();
            // Moves currentIndex from -1 to 0 and shows the first item.
            loadImageOrVideo(true);
        } else {
            storiesProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves currentIndex one step and shows that item. Going back from index 0 returns without
     * change. If data.get fails with ArrayIndexOutOfBoundsException the activity closes; any other
     * exception is only logged. The item's viewer count, upload time, read state, media and
     * caption are updated in that order.
     */
    private void loadImageOrVideo(boolean forward) {
        if (forward) {
            currentIndex++;
        } else {
            if ((currentIndex - 1) < 0)
                return;
            currentIndex--;
        }

        if (data != null) {
            try {
                final StatusModel statusModel = data.get(currentIndex);

                final String toUserId = statusModel.getUserId();
                // Built as userId, a dash and the status id; for example "u7" and "42" give
                // "u7-42". It is sent with the ack.
                final String docId = statusModel.getUserId() + "-" + statusModel.getId();

                // The numeric id is the key for the read-state lookup and update below.
                long id = AppUtils.parseLong(statusModel.getId());
                Log.d(TAG, "loadImageOrVideo: DB id: " + id);
                statusViewHistoryList = statusModel.getStatusViewHistory();
                // The view count is the number of entries in the item's viewer history.
                int viewCount = statusModel.getStatusViewHistory().size();
                tvViewCount.setText(String.valueOf(viewCount));

                String createdAt = AppUtils.getStatusTime(this, statusModel.getTimeUploaded());
                if (createdAt != null && !createdAt.isEmpty()) {
                    tvStatusTime.setText(createdAt);
                }
                // The stored value is read first. Unless it already reads "3", it is set to "1" and
                // the ack with "3" is posted to the server.
                String status = CoreController.getStatusDB(StatusViewActivity.this).getStatusOfStatus(id);

                if (status == null || !status.equals("3")) {
                    CoreController.getStatusDB(StatusViewActivity.this).updateStatusOfStatus(id, "1");
                    // Posting queues the socket call behind the rest of this load on the main
                    // thread. The DB update above has already run synchronously.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            StatusSocketEvents.sendAckToServer(StatusViewActivity.this,
                                    toUserId, docId, statusModel.getId(), "3");
                        }
                    });
                }

                if (statusModel.isVideo()) {
                    loadVideo(statusModel);
                } else {
                    loadPicassoImage(statusModel);
                }


                // The caption is shown only when it has non-blank text; otherwise the view is
                // removed from layout.
                if (statusModel.getCaption() != null && !statusModel.getCaption().trim().isEmpty()) {
                    tvCaption.setVisibility(View.VISIBLE);
                    tvCaption.setText(statusModel.getCaption());
                } else {
                    tvCaption.setVisibility(View.GONE);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                finish();
            } catch (Exception e) {
                Log.e(TAG, "loadImageOrVideo: ", e);
            }
        }
    }

    /**
     * Swipe handling for other users' statuses. For the owner it only logs. It builds the user ids
     * that have statuses, without the signed-in user and muted users, and finds currentUserId. It
     * then opens the neighbour in a new instance of this activity. For example, with [A, B, C] and
     * current B, back opens A and forward opens C; forward from C or back from A just closes.
     */
    private void loadNextProfile(boolean back) {
        if (isMyStatus) {
            Log.d(TAG, "loadNextProfile: no need to load");
            if (isMySingleStatus) {
                Log.d(TAG, "loadNextProfile: load next my status");
            }
        } else {
            String myUserId = SessionManager.getInstance(this).getCurrentUserID();
            LinkedList<String> statusUserIds = CoreController.getStatusDB(StatusViewActivity.this).getStatusUserIds();
            List<String> mutedUserList = CoreController.getStatusDB(this).getMutedUsersList();
            if (myUserId != null && statusUserIds.contains(myUserId)) {
                statusUserIds.remove(myUserId);
            }
            if (mutedUserList != null && mutedUserList.size() > 0) {
                for (String mutedUserId : mutedUserList) {
                    if (statusUserIds.contains(mutedUserId)) {
                        statusUserIds.remove(mutedUserId);
                    }
                }
            }

            int size = statusUserIds.size();
            // indexOf gives -1 if the current user is not in the list. Going forward then opens
            // index 0. Going back asks for index -2, which throws and is caught, so the activity
            // closes.
            int currentPosition = statusUserIds.indexOf(currentUserId);

            String nextUserId = "";
            if (back) {
                if (currentPosition == 0) {
                    Log.d(TAG, "loadNextProfile:  no previous users");
                    finish();
                    return;
                } else {
                    currentPosition--;
                    try {
                        nextUserId = statusUserIds.get(currentPosition);
                    } catch (Exception e) {
                        Log.e(TAG, "loadNextProfile: ", e);
                    }
                }
            } else {
                // Compared with the last valid index, size - 1.
                size--;
                if (currentPosition == size) {
                    Log.d(TAG, "loadNextProfile: no next users");
                    finish();
                    return;
                } else {
                    currentPosition++;
                    try {
                        nextUserId = statusUserIds.get(currentPosition);
                    } catch (Exception e) {
                        Log.e(TAG, "loadNextProfile: ", e);
                    }
                }
            }

            if (nextUserId != null && !nextUserId.isEmpty()) {
                pausePlayer();
                // The new instance shows another user's statuses. show_popup and id are not set,
                // so it loads that user's full list without the popup.
                Intent intent = new Intent(this, getClass());
                intent.putExtra("my_status", false);
                intent.putExtra("my_status_single", false);
                intent.putExtra("user_id", nextUserId);
                startActivity(intent);

                // Back uses the left-to-right animation pair, forward the enter/exit pair. The
                // call must follow startActivity to apply to it.
                if (back) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                finish();

            } else {
                finish();
            }
        }
    }

    /**
     * Sets isPlayerPaused so that resumePlayer and the ready callback know the pause was
     * deliberate.
     */
    private void pausePlayer() {
        if (mMyExoPlayer != null) {
            isPlayerPaused = true;
            mMyExoPlayer.pausePlayer();
        }
    }

    private void resumePlayer() {

        if (mMyExoPlayer != null && isPlayerPaused) {
            isPlayerPaused = false;
            mMyExoPlayer.resumePlayer();
        }
    }

    /**
     * Resumes the progress view only when there are items. Exceptions are logged at debug level.
     */
    private void resumeStories() {
        try {
            if (data != null && data.size() > 0) {
                storiesProgressView.resume();
            }
        } catch (Exception e) {
            Log.d(TAG, "resumeStories: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the video when the screen leaves the foreground. onResume continues it only if it
        // was paused.
        pausePlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayer();
        // Width is measured again on every resume, so the left tap zone follows the current
        // display width.
        getScreenWidth();
    }

    private void getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register in onStart. The player is paused as well.
        EventBus.getDefault().unregister(this);
        pausePlayer();
    }

    /**
     * To handle stories next, previous actions
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            boolean isVideoView = v.getId() == R.id.status_video_player_view;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down position is recorded, and the progress view is paused at once
                    // rather than delayed, so the current segment stops while the finger is down.
                    firstTouchPosition = event.getX();
                    onStatusPress();
                    if (isVideoView) {
                        pausePlayer();
                    }
                    return true;

                case MotionEvent.ACTION_UP:

                    // check swipe touch
                    float displacement = event.getX() - firstTouchPosition;

                    // Positive displacement (finger moved right) opens the previous user; negative
                    // opens the next. For example, down at x=500 and up at x=700 gives +200 > 150,
                    // so the previous user.
                    if (Math.abs(displacement) > MIN_DISTANCE) {

                        resumeStories();

                        //LEFT to RIGHT
                        if ((event.getX() - firstTouchPosition) > MIN_DISTANCE) {
                            Log.d(TAG, "onTouch: right to left");
                            loadNextProfile(true);
                        } else {
                            //RIGHT to LEFT
                            Log.d(TAG, "onTouch: left to right");
                            loadNextProfile(false);
                        }
                    } else {
                        // onTap returns false only for a hold of 500 ms or more. Then nothing
                        // steps, and the paused progress, and the video if touched, resume.
                        final boolean isSingleTap = onTap(isVideoView, event.getX());
                        if (!isSingleTap) {
                            resumeStories();
                            if (isVideoView) {
                                resumePlayer();
                            }
                        }
                    }
                    return true;

                default:
                    Log.d(TAG, "onTouch: others ");
                    break;
            }
            return true;
        }
    };

    private void onStatusPress() {
        pressTime = System.currentTimeMillis();
        try {
            storiesProgressView.pause();
        } catch (Exception e) {
            Log.e(TAG, "onStatusPress: ", e);
        }
    }

    /**
     * Handles a short release. An open reply panel is closed and the progress resumes. Otherwise a
     * release within 500 ms of the press steps: a tap in the left 35% of the width goes back, any
     * other tap skips forward. For example, a width of 1080 gives skipPx 378, so x=200 reverses
     * and x=600 skips. It returns true when the touch was handled here.
     */
    private boolean onTap(boolean isVideo, float x) {
        if (screenWidth == 0) {
            getScreenWidth();
        }

        if (statusReplyContainer.getVisibility() == View.VISIBLE) {
            hideReplyLayout();
            hideKeyboard();
            storiesProgressView.resume();
        } else {
            long now = System.currentTimeMillis();
            long differnceTime = now - pressTime;

            Log.d(TAG, "onTouch: differnceTime " + differnceTime);

            if (differnceTime < 500L) {
                // Returns true with no items, so the caller does not try to resume anything.
                if (storiesProgressView == null || data == null || data.size() <= 0) {
                    return true;
                }

                if (isVideo) {
                    pausePlayer();
                }

                int skipPx = 0;
                if (screenWidth > 0) {
                    skipPx = (35 * screenWidth) / 100;
                }

                if ((screenWidth > 0) && (x < skipPx)) {
                    Log.d(TAG, "onTap: reverse");
                    // Progress was paused on ACTION_DOWN, so it is resumed before stepping back.
                    storiesProgressView.resume();
                    storiesProgressView.reverse();
                } else {
                    Log.d(TAG, "onTap: skip");
                    storiesProgressView.skip();
                }
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private void hideReplyLayout() {
        statusReplyContainer.setVisibility(View.GONE);
    }

    @Override
    public void onNext() {
        try {
            pausePlayer();
            loadImageOrVideo(true);
        } catch (Exception e) {
            Log.e(TAG, "onNext: ", e);
        }
    }

    @Override
    public void onPrev() {
        try {
            loadImageOrVideo(false);
        } catch (Exception e) {
            Log.e(TAG, "onPrev: ", e);
        }
    }

    /**
     * Initializes bottom sheet dialog for status views
     */
    private void setBottomSheetDialog() {

        // Inflated with no parent because the BottomSheetDialog hosts it.
        View bottomSheetView = getLayoutInflater().inflate(R.layout.status_seen_by_popup, null);

        rvSeenBy = (RecyclerView) bottomSheetView.findViewById(R.id.rv_status_viewed_members);
        tvBottomSheetViewCount = (TextView) bottomSheetView.findViewById(R.id.tv_viewed_by);

        // The sheet's delete and forward buttons go to onClick and act on the current item.
        bottomSheetView.findViewById(R.id.iv_delete).setOnClickListener(this);
        bottomSheetView.findViewById(R.id.iv_forward).setOnClickListener(this);

        rvSeenBy.setLayoutManager(AppUtils.getDefaultLayoutManger(this));

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(bottomSheetView);

        // Closing the sheet clears showPopup and resumes the progress view and the video, so
        // playback after a popup launch continues.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d(TAG, "onDismiss: ");
                if (storiesProgressView != null) {
                    showPopup = false;
                    storiesProgressView.resume();
                    resumePlayer();
                }
            }
        });
    }

    /**
     * Maps each viewer history entry to a list row with profile URL, name, user id and view time.
     * It also sets the header, for example "Viewed by 3". Empty history gives "Viewed by 0" and an
     * empty list.
     */
    private List<StatusListModel> fetchSeenByMemebersData() {
        List<StatusListModel> listBaseModels = new ArrayList<>();
        tvBottomSheetViewCount.setText("Viewed by " + statusViewHistoryList.size());
        for (int i = 0; i < statusViewHistoryList.size(); i++) {
            StatusHistoryModel statusHistoryModel = statusViewHistoryList.get(i);

            StatusListModel seenByModel = new StatusListModel();
            seenByModel.setProfileUrl(statusHistoryModel.getProfileUrl());
            seenByModel.setName(statusHistoryModel.getName());
            seenByModel.setId(statusHistoryModel.getUserId());
            seenByModel.setUpdatedTIme(statusHistoryModel.getViewedAt());

            listBaseModels.add(seenByModel);
        }
        return listBaseModels;
    }

    //Loads image into ImageView Using PICASSO
    private void loadPicassoImage(StatusModel statusModel) {

        Log.d(TAG, "loadPicassoImage: ");
        mExoPlayerView.setVisibility(View.GONE);
        isPlayerPaused = false;
        ivStatusImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        ivStatusReplyDesc.setImageResource(R.drawable.camera);
        tvStatusReplyDesc.setText(getString(R.string.photo));
        pauseStoryView();
        if (isMyStatus) {
            File file = new File(statusModel.getLocalPath());
            Picasso.with(this)
                    .load(file)
                    .into(ivStatusImage, picassoImageCallBack);

        } else {
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                Picasso.with(this)
                        .load(statusModel.getServerPath())
                        .into(ivStatusImage, picassoImageCallBack);
                Picasso.with(this)
                        .load(statusModel.getServerPath())
                        .into(ivStatusReplyPreview, picassoImageCallBack);
            } else {
                Picasso.with(this)
                        .load(statusModel.getServerPath())
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(ivStatusImage, picassoImageCallBack);
                Picasso.with(this)
                        .load(statusModel.getServerPath())
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(ivStatusReplyPreview, picassoImageCallBack);
            }
        }
    }

    /**
     * Success and error both hide the spinner and resume the progress view after PAUSE_DELAY. A
     * failed image still uses up its 5 s segment.
     */
    private com.squareup.picasso.Callback picassoImageCallBack = new com.squareup.picasso.Callback() {
        @Override
        public void onSuccess() {
            progressBar.setVisibility(View.GONE);
            storiesProgressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    storiesProgressView.resume();
                }
            }, PAUSE_DELAY);
        }

        @Override
        public void onError() {
            storiesProgressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    storiesProgressView.resume();
                }
            }, PAUSE_DELAY);

            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    public void onComplete() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Progress view and player resources are released before the activity is torn down.
        storiesProgressView.destroy();
        if (mExoPlayerView.getPlayer() != null) {
            mExoPlayerView.getPlayer().release();
        }
        super.onDestroy();
    }

    /**
     * Another user's status shows exactly one of mute or unmute, chosen by the stored muted state.
     * The owner sees neither.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isMuted = CoreController.getStatusDB(StatusViewActivity.this).isMutedUser(currentUserId);
        if (isMyStatus) {
            menu.findItem(R.id.menu_status_mute).setVisible(false);
            menu.findItem(R.id.menu_status_unmute).setVisible(false);
        } else {
            if (isMuted) {
                menu.findItem(R.id.menu_status_unmute).setVisible(true);
                menu.findItem(R.id.menu_status_mute).setVisible(false);
            } else {
                menu.findItem(R.id.menu_status_mute).setVisible(true);
                menu.findItem(R.id.menu_status_unmute).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_status_view, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the overflow menu pauses both the progress and the video; onPanelClosed resumes
        // them.
        pauseStoryView();
        pausePlayer();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        resumeStories();
        resumePlayer();
    }

    /**
     * Mute and unmute both open the same StatusUtil dialog for the current item, with this
     * activity as listener. The choice comes back through onPositiveBtnClick or
     * onNegativeBtnClick, which resume playback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: currentUserId: " + currentUserId);
        data.get(currentIndex).getDocId();
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_status_mute:
                pauseStoryView();
                pausePlayer();
                StatusUtil.showMuteUnDialog(this, data.get(currentIndex), StatusViewActivity.this);
                return true;

            case R.id.menu_status_unmute:
                pauseStoryView();
                pausePlayer();
                StatusUtil.showMuteUnDialog(this, data.get(currentIndex), StatusViewActivity.this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // An open reply panel is closed and playback resumes, instead of leaving the screen.
        if ((statusReplyContainer != null) && (statusReplyContainer.getVisibility() == View.VISIBLE)) {
            hideReplyLayout();
            resumeStories();
            resumePlayer();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_my_status_view_count:
            case R.id.iv_my_status_eye:
                setBottomSheetAdapterAndShow();
                break;

            case R.id.tv_status_reply:
                showReply();
                break;

            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.iv_menu_icon:
                if (toolbar != null) {
                    toolbar.showOverflowMenu();
                }
                break;

            // Recording starts only once both permissions are granted. Without them, the tap only
            // requests them.
            case R.id.iv_status_reply_record:

                if (!checkAudioRecordPermission()) {
                    requestAudioRecordPermission();
                } else {
                    recordAudio();
                }
                break;

            case R.id.iv_status_reply_keyboard:
                switchKeyBoard("keyboard");
                break;

            case R.id.iv_status_reply_smile:
                switchKeyBoard("smile");
                break;

            case R.id.iv_status_reply_send:
            case R.id.status_send_btn:
                sendStatusReply();
                break;

            case R.id.iv_forward:
                // Shares the file at the item's local path, with its caption, through StatusUtil.
                StatusModel statusModel = data.get(currentIndex);
                if (statusModel != null) {
                    StatusUtil.shareImageOrVideo(statusModel.getCaption(), Uri.fromFile(new File(statusModel.getLocalPath())), statusModel.isImage(), getApplicationContext());
                }
                break;

            case R.id.iv_delete:
                // Captured before the dialog opens, so the item chosen is the one on screen at the
                // tap. The dialog's data parameter shadows the field.
                final StatusModel statusToDelete = data.get(currentIndex);
                CommonAlertDialog.showDialog(this, new CommonAlertDialog.DialogListener() {
                    @Override
                    public void onPositiveBtnClick(Object data) {
                        // Deletion needs a network connection. On success the owner's viewer
                        // closes; otherwise only a toast appears.
                        if (AppUtils.isNetworkAvailable(StatusViewActivity.this.getApplicationContext())) {
                            StatusUtil.statusDelete(statusToDelete, StatusViewActivity.this);
                            if (isMyStatus) {
                                StatusViewActivity.this.finish();
                            }
                        } else {
                            Toast.makeText(StatusViewActivity.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNegativeBtnClick() {

                    }
                }, "Delete this status update?", "It will also be deleted for everyone who received it.",
                        "DELETE", "CANCEL", "");
                break;
        }
    }

    /**
     * Swaps the smile and keyboard icons and opens or closes the emoji popup. Any other value does
     * nothing.
     */
    private void switchKeyBoard(String which) {
        switch (which) {
            case "smile":
                ivStatusReplySmile.setVisibility(View.GONE);
                emojIcon.ShowEmojIcon();
                ivStatusReplyKeyboard.setVisibility(View.VISIBLE);
                break;

            case "keyboard":
                ivStatusReplyKeyboard.setVisibility(View.GONE);
                emojIcon.closeEmojIcon();
                ivStatusReplySmile.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Starts recording into a new file named from the current time plus "rc". If creating that
     * file throws, it falls back to the public Music directory. It then configures the
     * MediaRecorder, starts it and restarts the chronometer from now. An IOException is logged,
     * and audioRecordStarted stays true.
     */
    private void recordAudio() {
        try {
            if (!audioRecordStarted) {
                // The flag is set before any setup, so a repeated click during setup cannot start
                // a second recorder.
                audioRecordStarted = true;

                File audioDir = new File(MessageFactory.AUDIO_STORAGE_PATH);
                if (!audioDir.exists()) {
                    audioDir.mkdirs();
                }

                // MessageFactory builds the file name.
                audioRecordPath = MessageFactory.AUDIO_STORAGE_PATH + MessageFactory.getMessageFileName(3, Calendar.getInstance().getTimeInMillis() + "rc", ".mp3");
                File audioFile = new File(audioRecordPath);

                try {
                    audioFile.createNewFile();
                } catch (Exception e) {
                    Log.d(TAG, "startAudioRecord: default path not working");
                    audioRecordPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + MessageFactory.getMessageFileName(3, Calendar.getInstance().getTimeInMillis() + "rc", ".mp3");
                    audioFile = new File(audioRecordPath);
                    try {
                        audioFile.createNewFile();
                    } catch (Exception ex) {
                        Log.e(TAG, "startAudioRecord: ", ex);
                    }
                }

                audioRecorder = new MediaRecorder();
                audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                audioRecorder.setOutputFile(audioRecordPath);

                // prepare() must follow the source, format, encoder and output settings, and must
                // come before start().
                audioRecorder.prepare();
                audioRecorder.start();
                myChronometer.start();
                myChronometer.setBase(SystemClock.elapsedRealtime());
            }
        } catch (IOException e) {
            Log.e(TAG, "recordAudio: ", e);
        }
    }

    /**
     * Hides the keyboard. Blank text returns without sending or closing. Otherwise it sends the
     * reply over the socket with the current item's ids, media path, thumbnail and docId, then
     * closes the activity.
     */
    private void sendStatusReply() {
        hideKeyboard();
        if (edStatusReply != null && edStatusReply.getText() != null) {
            StatusModel statusModel = data.get(currentIndex);
            String reply = edStatusReply.getText().toString();
            if (reply == null || reply.trim().isEmpty()) {
                return;
            }
            SessionManager sessionManager = SessionManager.getInstance(this);
            String fromUserId = sessionManager.getCurrentUserID();
            String fromUserName = sessionManager.getnameOfCurrentUser();
            String toUserId = statusModel.getUserId();

            StatusSocketEvents.sendStatusReply(this, fromUserId, toUserId, fromUserName,
                    StatusUtil.getNameById(this, toUserId), statusModel.getRecordId(),
                    statusModel.isVideo(), statusModel.getThumbNail(), statusModel.getMsisdn(),
                    statusModel.getServerPath(), reply, statusModel.getDocId());
            finish();
        }
    }

    private void setBottomSheetAdapterAndShow() {
        // The adapter is set at once, but the sheet opens after PAUSE_DELAY. It is skipped if the
        // activity is finishing, and the progress and video are paused first.
        List<StatusListModel> listBaseModels = fetchSeenByMemebersData();

        StatusSeenByAdapter adapter = new StatusSeenByAdapter(StatusViewActivity.this, listBaseModels);
        rvSeenBy.setAdapter(adapter);
        storiesProgressView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    storiesProgressView.pause();
                    pausePlayer();
                    mBottomSheetDialog.show();
                }
            }
        }, PAUSE_DELAY);
    }

    private void showReply() {
        // The reply panel opens with focus and keyboard. Playback pauses until the panel is closed
        // by tap or back.
        statusReplyContainer.setVisibility(View.VISIBLE);
        edStatusReply.requestFocus();
        showKeyboard();
        pauseStoryView();
        pausePlayer();
    }

    /**
     * Pauses the progress view after PAUSE_DELAY rather than at once, so the pause runs after work
     * already queued on the view.
     */
    private void pauseStoryView() {
        try {
            storiesProgressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    storiesProgressView.pause();
                }
            }, PAUSE_DELAY);

        } catch (Exception e) {
            Log.e(TAG, "showReply: ", e);
        }
    }

    private void requestAudioRecordPermission() {
        // The order here sets the result indexes read in onRequestPermissionsResult: write at 0,
        // record at 1.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};

        ActivityCompat.requestPermissions(this, permissions,
                AUDIO_RECORD_PERMISSION_REQUEST_CODE);
    }

    /**
     * The event is passed to the view first so its click and long-click still fire, and returning
     * false leaves it unconsumed; but an ACTION_UP that ends a recording is consumed and its click
     * dropped, as that click would start another recording. On ACTION_UP a running recording is
     * ended, its duration is read from the file metadata and formatted as mm:ss, and the user is
     * asked whether to send. The flag and smile icon are reset on every ACTION_UP.
     */
    private View.OnTouchListener audioRecordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.onTouchEvent(event);
            boolean endsRecording = event.getAction() == MotionEvent.ACTION_UP && audioRecordStarted;
            if (endsRecording) {
                v.cancelPendingInputEvents();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    if (audioRecordStarted) {
                        // The path is copied and the field cleared before the recorder is
                        // released.
                        String path = audioRecordPath;
                        audioRecordPath = "";

                        ivStatusReplyRecording.setImageResource(R.drawable.record);
                        ivStatusReplySmile.setImageResource(R.drawable.smile);
                        myChronometer.setVisibility(View.GONE);
                        audioRecorder.release();
                        myChronometer.stop();

                        File recordedFile = new File(path);

                        // No dialog appears if the file is missing.
                        if (recordedFile.exists()) {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(StatusViewActivity.this, Uri.parse(path));
                            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            try {
                                mmr.release();
                            } catch (IOException e) {
                                Log.e(TAG, "onTouch: ", e);
                            }
                            // For example, "83500" becomes "01:23". Null metadata makes parseLong
                            // throw; the RuntimeException handler catches it and no dialog
                            // appears.
                            long duration = Long.parseLong(durationStr);

                            String durationString = getTimeString(duration);

                            showAudioRecordSentAlert(path, durationString);
                        }
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }

                audioRecordStarted = false;
                ivStatusReplySmile.setEnabled(true);
            }
            return endsRecording;
        }
    };

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        return false;
    }


    /**
     * Delivered on the main thread while registered, between onStart and onStop. Only the
     * status-ack event is handled; others are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReceviceMessageEvent event) {
        if (event == null || event.getEventName() == null) {
            return;
        }
        Log.d(TAG, "onMessageEvent: " + event.getEventName());

        switch (event.getEventName()) {
            case "sc_media_status_ack":
                Log.d(TAG, "onMessageEvent: EVENT_STATUS_ACK ");
                // currentUserId here is the user whose statuses are shown; the ack is judged
                // against the signed-in user.
                StatusUtil.statusAckResult(this, event, SessionManager.getInstance(this).getCurrentUserID());
                break;

        }
    }

    @Override
    public void onPositiveBtnClick(Object data) {
        try {
            resumeStories();
            resumePlayer();
            StatusUtil.muteUnmute(this, (StatusModel) data);
        } catch (Exception e) {
            Log.e(TAG, "onPositiveBtnClick: ", e);
        }
    }

    @Override
    public void onNegativeBtnClick() {
        // Cancelling the mute dialog resumes the progress and the video that onOptionsItemSelected
        // paused.
        resumeStories();
        resumePlayer();
    }

    private void setSendIconVisiblity(CharSequence s) {
        // Typed text shows the send button in place of the record button.
        boolean hasText = s != null && s.toString().trim().length() > 0;
        findViewById(R.id.status_send_btn).setVisibility(hasText ? View.VISIBLE : View.GONE);
        ivStatusReplyRecording.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }
}
