/*
 * Collects gallery items and camera shots for a new status, then waits for the caption screen's
 * verdict. Gallery choices live in selected, which each strip or grid GalleryImagesAdapter is
 * built from and reports on through onItemClick. Camera shots sit in cameraItems.
 * openCaptionScreen merges both into StatusData and starts StatusCaptionActivity for a result. On
 * return the activity either finishes after a send or rebuilds both maps from StatusData, which is
 * also how onCreate picks up a selection that is still waiting.
 */
package com.chat.android.status.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.android.R;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.SessionManager;
import com.chat.android.status.controller.StatusData;
import com.chat.android.status.controller.interfaces.OnGalleryItemClickListener;
import com.chat.android.status.controller.interfaces.SwipeCallBack;
import com.chat.android.status.model.StatusModel;
import com.chat.android.status.view.adapter.GalleryImagesAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks gallery images/videos (strip, swipe up for the full grid) or a camera shot for a new status,
 * then hands the selection through StatusData to StatusCaptionActivity.
 * Gallery picks are keyed by their position in AppUtils.getAllShownImagesPath; camera shots are kept
 * apart under negative keys (a key the adapters cannot index) and merged only when handing on.
 */
public class StatusAddActivity extends CoreActivity implements OnGalleryItemClickListener, SwipeCallBack, View.OnClickListener {

    private static final String TAG = StatusAddActivity.class.getSimpleName();
    /**
     * The two request codes are told apart in onActivityResult; MAX_ITEMS caps gallery picks plus
     * camera shots and is checked here before opening the camera.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CAPTION = 2;
    private static final int MAX_ITEMS = 30;
    // result code StatusCaptionActivity sets after inserting the statuses
    static final int RESULT_STATUS_SENT = 6;

    /**
     * Gallery picks keyed by gallery position; each adapter is built from this map, and the shown
     * count adds cameraItems to it.
     */
    private HashMap<Integer, StatusModel> selected = new HashMap<>();
    /**
     * Camera shots under keys -1, -2 and lower, so they never collide with gallery positions (0
     * and up).
     */
    private HashMap<Integer, StatusModel> cameraItems = new HashMap<>();
    private RecyclerView rvStrip, rvGrid;
    private View nextLayout, stripLayout;
    private TextView tvCount;
    /**
     * The file the camera app was told to write; it is saved in onSaveInstanceState so a rebuilt
     * activity can still find the shot, and it is cleared once the shot is taken in.
     */
    private String cameraPath;
    private String mCurrentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_add);
        mCurrentUserId = SessionManager.getInstance(this).getCurrentUserID();
        // Restore the pending camera path if the activity was recreated while the camera app was
        // in front.
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString("camera_path");
        }

        rvStrip = findViewById(R.id.rv_gallery_strip);
        rvGrid = findViewById(R.id.rv_gallery_grid);
        stripLayout = findViewById(R.id.strip_layout);
        nextLayout = findViewById(R.id.next_layout);
        tvCount = findViewById(R.id.tv_selected_count);
        rvStrip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvGrid.setLayoutManager(new GridLayoutManager(this, 3));
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_camera).setOnClickListener(this);
        nextLayout.setOnClickListener(this);

        // Loading before the strip adapter is built makes the strip start with any selection left
        // in StatusData.
        loadFromStatusData();
        setStripAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("camera_path", cameraPath);
    }

    // Splits the shared map (if any) into gallery picks and camera shots.
    private void loadFromStatusData() {
        HashMap<Integer, StatusModel> shared = StatusData.getInstance().selectedGalleryItems;
        // With no pending selection, the current maps are kept as they are (empty on first start).
        if (shared == null) return;
        // Fresh maps replace the old ones, so items dropped elsewhere also vanish here.
        selected = new HashMap<>();
        cameraItems = new HashMap<>();
        for (Map.Entry<Integer, StatusModel> entry : shared.entrySet()) {
            // Restored items are flagged selected whatever state they came back with.
            entry.getValue().setSelected(true);
            // The sign of the key decides the home: negative keys go to cameraItems, zero and up
            // to selected.
            if (entry.getKey() < 0) {
                cameraItems.put(entry.getKey(), entry.getValue());
            } else {
                selected.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private void setStripAdapter() {
        rvStrip.setAdapter(new GalleryImagesAdapter(this, this, this, false, selected));
        // Refreshes the badge and the Next button at once, since no item click has come from the
        // new adapter yet.
        updateCount(selected.size());
    }

    private void showGrid() {
        // no swipe callback here: a slight drift on a tap would count as a swipe
        rvGrid.setAdapter(new GalleryImagesAdapter(this, this, null, true, selected));
        rvGrid.setVisibility(View.VISIBLE);
        stripLayout.setVisibility(View.GONE);
        updateCount(selected.size());
    }

    private void hideGrid() {
        rvGrid.setVisibility(View.GONE);
        // Dropping the grid adapter and rebuilding the strip adapter from selected makes the strip
        // show the map as it now stands.
        rvGrid.setAdapter(null);
        stripLayout.setVisibility(View.VISIBLE);
        setStripAdapter();
    }

    private void updateCount(int gallerySelected) {
        // Camera shots are not in the adapters' count, so they are added here; for example, 3
        // gallery picks plus 1 shot shows 4 and keeps Next visible.
        int total = gallerySelected + cameraItems.size();
        tvCount.setText(String.valueOf(total));
        // Next stays hidden while nothing is chosen.
        nextLayout.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(int totalSelected, HashMap<Integer, StatusModel> selectedItems) {
        // The adapter's count covers gallery picks only, so updateCount adds the camera shots to
        // it.
        updateCount(totalSelected);
    }

    @Override
    public void onSwipeTop() {
        // A swipe-up while the grid is already open does nothing, so the grid adapter is not
        // rebuilt.
        if (rvGrid.getVisibility() != View.VISIBLE) {
            showGrid();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_camera:
                openCamera();
                break;
            case R.id.next_layout:
                openCaptionScreen();
                break;
        }
    }

    private void openCamera() {
        // No new shot once picks plus shots reach 30; for example, with 29 items one more shot is
        // still allowed.
        if (selected.size() + cameraItems.size() >= MAX_ITEMS) {
            Toast.makeText(this, "You can share up to " + MAX_ITEMS + " items", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // setVmPolicy replaces the whole process VM policy, not just the policy for this
            // launch.
            if (Build.VERSION.SDK_INT > 23) {
                // lets the file:// output uri pass to the camera app, as the profile screens do
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }
            // getExternalFilesDir can return null when shared storage is unavailable, so the
            // mkdirs step checks for null first.
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir != null && !dir.exists()) dir.mkdirs();
            // A name of the form status_<millis>.jpg keeps each shot in its own file.
            File file = new File(dir, "status_" + System.currentTimeMillis() + ".jpg");
            // The path is stored before launch because, with EXTRA_OUTPUT set, the camera result
            // carries no image path back.
            cameraPath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openCamera: ", e);
            Toast.makeText(this, "No camera app found", Toast.LENGTH_SHORT).show();
        }
    }

    private void addCameraShot() {
        File file = cameraPath != null ? new File(cameraPath) : null;
        // A cancelled or failed capture leaves no file or an empty one; then nothing is added.
        if (file == null || !file.exists() || file.length() == 0) {
            Log.d(TAG, "addCameraShot: no picture at " + cameraPath);
            return;
        }
        StatusModel model = new StatusModel();
        model.setLocalPath(cameraPath);
        model.setImage(true);
        model.setSelected(true);
        model.setTimeSelected(System.currentTimeMillis());
        model.setUserId(mCurrentUserId);
        // Picks the key one below the smallest existing key in any iteration order: with no shots
        // it gives -1, and with keys -1 and -2 (either order) it ends at -3.
        int key = -1;
        for (int k : cameraItems.keySet()) {
            if (k <= key) key = k - 1;
        }
        cameraItems.put(key, model);
        // Cleared so the same path is neither reused nor saved again.
        cameraPath = null;
        updateCount(selected.size());
        // A new shot goes straight to the caption screen together with all current gallery picks.
        openCaptionScreen();
    }

    private void openCaptionScreen() {
        // The map is copied and the camera shots are added; negative keys cannot clash with
        // gallery keys.
        HashMap<Integer, StatusModel> items = new HashMap<>(selected);
        items.putAll(cameraItems);
        if (items.isEmpty()) {
            Toast.makeText(this, "Select an image or video", Toast.LENGTH_SHORT).show();
            return;
        }
        // The map copy shares its values, so this loop edits the very StatusModel objects that
        // selected and cameraItems hold.
        for (StatusModel model : items.values()) {
            // a new local status: own user id, no id / upload time (StatusDB fills them)
            model.setUserId(mCurrentUserId);
            model.setId(null);
            model.setTimeUploaded(0);
        }
        // The caption screen works on this map, and it stays set until a send or a back press
        // clears it, which loadFromStatusData relies on.
        StatusData.getInstance().selectedGalleryItems = items;
        startActivityForResult(new Intent(this, StatusCaptionActivity.class), REQUEST_CAPTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            // Only RESULT_OK adds a shot; other results leave the selection unchanged.
            if (resultCode == RESULT_OK) {
                addCameraShot();
            }
        } else if (requestCode == REQUEST_CAPTION) {
            // RESULT_STATUS_SENT is the caption screen's success code; any other result, back
            // included, restores the selection from StatusData.
            if (resultCode == RESULT_STATUS_SENT) {
                // the statuses are in StatusDB; the status tab uploads them on resume
                StatusData.getInstance().selectedGalleryItems = null;
                finish();
            } else {
                // the caption screen may have removed items from the shared map
                loadFromStatusData();
                // Keeps whichever view was open, rebuilt against the reloaded map.
                if (rvGrid.getVisibility() == View.VISIBLE) {
                    showGrid();
                } else {
                    setStripAdapter();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A first back only closes the grid; a second back leaves the screen and drops the shared
        // selection.
        if (rvGrid.getVisibility() == View.VISIBLE) {
            hideGrid();
            return;
        }
        StatusData.getInstance().selectedGalleryItems = null;
        super.onBackPressed();
    }
}
