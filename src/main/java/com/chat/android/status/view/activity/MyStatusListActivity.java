/*
 * Shows the current user's own statuses, read from the status database, and lets them be
 * long-pressed into a selection that can be deleted or forwarded. Resuming the screen, swiping to
 * refresh and a status-update event all rebuild the list through setAdapter. The adapter reports
 * row clicks back through onItemClick, which recounts the selected rows to show the count as the
 * title along with the delete and forward icons. The selection flags stored in the adapter's data
 * are the shared state that deleteStatus, forwardStatus and onBackPressed read or reset.
 */
package com.chat.android.status.view.activity;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.android.R;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.controller.interfaces.OnListClickListener;
import com.chat.android.status.model.StatusModel;
import com.chat.android.status.view.adapter.MyStatusListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyStatusListActivity extends CoreActivity implements View.OnClickListener, OnListClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = MyStatusListActivity.class.getSimpleName();
    private RecyclerView mRvMyStatus;
    private MyStatusListAdapter mAdapter;
    /**
     * Read once in onCreate and passed to the acknowledgement handling for status-update events.
     */
    private String mCurrentUserId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView ivDelete, ivForward;
    private TextView tvTitle;

    /**
     * Only finds views and wires listeners here. The list itself is loaded in onResume, which runs
     * afterwards and depends on the title and icon views found here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_my_status_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mCurrentUserId = SessionManager.getInstance(this).getCurrentUserID();
        findViewById(R.id.iv_back).setOnClickListener(this);
        mRvMyStatus = (RecyclerView) findViewById(R.id.rv_my_status_list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        mRvMyStatus.setLayoutManager(AppUtils.getDefaultLayoutManger(this));
        ViewCompat.setNestedScrollingEnabled(mRvMyStatus, false);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivDelete = (ImageView) findViewById(R.id.iv_delete);
        ivForward = (ImageView) findViewById(R.id.iv_forward);
        ivForward.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }


    /**
     * Rebuilds the adapter from the database on every call, so any selection and long-press state
     * is dropped, and the selection icons and count go with it. With no statuses, the list and the
     * disappearing-status message are hidden.
     */
    private void setAdapter() {
        hideIcons();
        List<StatusModel> mStatusList = CoreController.getStatusDB(this).getMyAllStatus();
        if (mStatusList != null && mStatusList.size() > 0) {
            if (mAdapter != null) {
                mAdapter.getData();
            }
            mAdapter = new MyStatusListAdapter(MyStatusListActivity.this, mStatusList, this);
            mRvMyStatus.setAdapter(mAdapter);
            mRvMyStatus.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_status_disapear_msg).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.tv_status_disapear_msg).setVisibility(View.GONE);
            mRvMyStatus.setAdapter(null);
            mRvMyStatus.setVisibility(View.GONE);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reloads on every return to the foreground, so statuses changed elsewhere show up, and any
     * selection in progress is cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setAdapter();
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_delete:
                deleteStatus();
                break;
            case R.id.iv_forward:
                forwardStatus();
                break;
        }
    }


    /**
     * Deletes each selected status one by one through StatusUtil, then closes the screen whether
     * or not anything was selected. If the list is empty or absent it does nothing. Without a
     * network connection nothing is deleted and only a toast is shown.
     */
    private void deleteStatus() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (mAdapter != null && mAdapter.getData().size() > 0) {
                for (StatusModel item : mAdapter.getData()) {
                    if (item.isSelected()) {
                        StatusUtil.statusDelete(item,this);
                    }
                }
                finish();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects the selected statuses in list order and hands them to StatusUtil in a single call.
     * The call is made even when the collected list is empty.
     */
    private void forwardStatus() {
        ArrayList<StatusModel> statusList = new ArrayList<>();
        if (mAdapter != null && mAdapter.getData().size() > 0) {
            for (StatusModel item : mAdapter.getData()) {
                if (item.isSelected()) {
                    statusList.add(item);
                }
            }
            StatusUtil.shareMultipleStatus(statusList, this);
        }
    }

    private void hideIcons() {
        ivDelete.setVisibility(View.GONE);
        ivForward.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.my_status));
    }

    /**
     * The title shows the selection count instead of the screen name, e.g. three selected statuses
     * give the title 3.
     */
    private void showIcons(int size) {
        ivDelete.setVisibility(View.VISIBLE);
        ivForward.setVisibility(View.VISIBLE);
        tvTitle.setText(String.valueOf(size));
    }


    /**
     * While the adapter is in long-press mode, back leaves selection mode, clears every selection
     * and redraws the rows instead of closing the screen. Otherwise it closes the screen with the
     * slide animation.
     */
    @Override
    public void onBackPressed() {
        if (mAdapter != null && mAdapter.isLongPressed()) {
            hideIcons();
            mAdapter.resetLongPress();
            mAdapter.resetSelection();
            mAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }


    /**
     * Runs on the main thread, and only between onStart and onStop, because registration happens
     * there. Every event name is logged, but only the status-update event is acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReceviceMessageEvent event) {
        if (event != null && event.getEventName() != null) {
            Log.d(TAG, "onMessageEvent: " + event.getEventName());
            switch (event.getEventName()) {
                case "sc_media_message_status_update":
                    Log.d(TAG, "onMessageEvent: EVENT_STATUS_UPDATE ");
                    StatusUtil.statusAckByOthers(this, event, mCurrentUserId);
                    // The list is rebuilt one second after the acknowledgement call returns,
                    // posted through the RecyclerView so it runs on the main thread.
                    mRvMyStatus.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setAdapter();
                        }
                    }, 1000);
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ignores position and item and recounts the selections from the adapter data on each
     * callback. On a long press with, say, two selected rows, the icons appear and the title reads
     * 2. If the press left nothing selected, the adapter leaves long-press mode. A plain click or
     * an empty list hides the icons.
     */
    @Override
    public void onItemClick(int position, Object item, boolean isLongPres) {
        if (isLongPres) {
            boolean isAnyOneSelected = false;
            int count = 0;
            if (mAdapter.getData() != null && mAdapter.getData().size() > 0) {
                for (StatusModel statusModel : mAdapter.getData()) {
                    if (statusModel.isSelected()) {
                        isAnyOneSelected = true;
                        count++;
                    }
                }
                if (isAnyOneSelected)
                    showIcons(count);
                else {
                    hideIcons();
                    mAdapter.resetLongPress();
                }

            } else
                hideIcons();
        } else
            hideIcons();
    }

    /**
     * setAdapter reads the database synchronously, so the spinner is switched off as soon as the
     * rebuild returns.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        setAdapter();
        swipeRefreshLayout.setRefreshing(false);
    }
}
