/*
 * Shows other users' statuses from the local status database in three sections (unviewed, fully
 * viewed and muted), plus a header row for the current user's own status. Each refreshStatus
 * builds new adapters through getOtherStatus, which also shows or hides each section's title and
 * list. It runs on resume, when the search text is cleared, when a new status arrives, after a
 * delete and after a mute change. Socket results arrive through EventBus on the main thread, and a
 * connectivity receiver is registered only between onStart and onStop. Clicks open the viewer, the
 * add page (after runtime permission checks), the own-status list or privacy settings, and long
 * clicks go through a mute dialog that calls back into onPositiveBtnClick.
 */
package com.chat.android.status.view;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.app.HomeScreen;
import com.chat.android.app.dialog.CommonAlertDialog;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.utils.WhatsappStatusCircle;
import com.chat.android.app.widget.CircleImageView;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.connectivity.NetworkChangeReceiver;
import com.chat.android.core.database.ContactDB_Sqlite;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.socket.MessageService;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;
import com.chat.android.status.controller.SharedPrefUtil;
import com.chat.android.status.controller.StatusData;
import com.chat.android.status.controller.StatusSocketEvents;
import com.chat.android.status.controller.StatusUploadUtil;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.controller.interfaces.MyInternetListener;
import com.chat.android.status.controller.interfaces.OnListClickListener;
import com.chat.android.status.model.StatusModel;
import com.chat.android.status.view.activity.MyStatusListActivity;
import com.chat.android.status.view.activity.StatusAddActivity;
import com.chat.android.status.view.activity.StatusPrivacyActivity;
import com.chat.android.status.view.activity.StatusViewActivity;
import com.chat.android.status.view.adapter.StatusAdapter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Purpose - This class is a fragment used for showing list of status from contact users and also
 * provide options to add new status
 */
public class StatusHomeFragment extends Fragment implements OnListClickListener, View.OnClickListener, MyInternetListener, CommonAlertDialog.DialogListener {

    /**
     * List-type keys passed to each StatusAdapter and to getOtherStatus; onItemClick's string
     * branch switches on these exact values, so they must stay in step.
     */
    public static final String TYPE_RECENT = "type_recent", TYPE_VIEWED = "type_viewed", TYPE_MUTED = "type_muted";
    private static final String TAG = "StatusHomeFragment";
    /**
     * Request code 10 tags the camera/storage permission request made through the host activity.
     */
    private static final int STATUS_RUNTIME_PERMISSION_CODE = 10, SEARCH_VISIBLITY_DELAY = 200;
    private SessionManager sessionManager;
    private RecyclerView mRvViewed, mRvRecent, mRvMuteList;
    private Handler mHandler;
    /**
     * All three are replaced on every refreshStatus; setSearchResult filters them, so it relies on
     * refreshStatus having run at least once (it does in onResume).
     */
    private StatusAdapter adapterRecent, adapterViewed, adapterMute;
    private TextView tvViewedUpdatesTitle, tvRecentUpdatesTitle, tvMuteListTitle, tvMyStatusDesc, tvSearchEmptyMsg;
    private FileUploadDownloadManager fileUploadDownloadMgnr;
    private ContactDB_Sqlite contactDB_sqlite;
    private View myStatusContainer;
    private String mCurrentUserId;
    private CircleImageView ivMyStatus;
    private WhatsappStatusCircle whatsappStatusCircleView;
    private String profileImage = "https://images.example/profiles/thumbs/profile-1.jpg";
    /**
     * Written together with myTotalStatusCount by checkMyStatusAvailable; updateMyStatus branches
     * on the count.
     */
    private boolean isMyStatusAvailable = false;
    private int myTotalStatusCount = 0;
    private ImageView ivMyStatusDetail, ivStatusAddSmallIcon;
    /**
     * Set to true whenever a loss of network is reported; networkAvailable checks it together with
     * appOpen.
     */
    private boolean isNetworkFailed = false;
    private SearchView searchView;
    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    /**
     * True between onResume and onPause, so network callbacks can tell whether the screen is in
     * front.
     */
    private boolean appOpen;
    private String currentUserName, from;
    /**
     * The SearchView's inner text field; it stays null until the options menu is built, which is
     * why onItemClick checks it before reading the query.
     */
    private AutoCompleteTextView searchTextView;


    /**
     * Handle adapter item click(both normal and long click)
     *
     * @param clickPosition clicked position, or the item count when data is a list type
     * @param data          the clicked StatusModel, or the list type string
     * @param isLongClick   true for a long click
     */
    @Override
    public void onItemClick(int clickPosition, Object data, boolean isLongClick) {
        StatusModel usersBean = null;
        try {
            // Only a StatusModel opens the viewer or the mute dialog; any other data goes to the
            // list-type branch below.
            if (data instanceof StatusModel) {
                usersBean = (StatusModel) data;
            }

            if (usersBean != null) {
                // The dialog gets this fragment as its listener, so its positive button comes back
                // through onPositiveBtnClick.
                if (isLongClick) {
                    StatusUtil.showMuteUnDialog(getActivity(), usersBean, this);
                } else {
                    // isMyStatus is false because getOtherStatus removes the current user's id
                    // from every list.
                    startStatusViewActivity(usersBean.getId(), usersBean.getUserId(),
                            AppUtils.getStatusTime(getActivity(), usersBean.getTimeUploaded()), false);
                }
            } else {
                // The cast assumes non-model data is one of the list-type strings; anything else
                // throws, and the exception is logged in the catch below.
                String dataStr = (String) data;
                switch (dataStr) {
                    case TYPE_MUTED:
                        // Here clickPosition carries the item count, so zero hides the section;
                        // for example, a filter that leaves no muted users hides the muted title
                        // and list.
                        if (clickPosition == 0) {
                            tvMuteListTitle.setVisibility(View.GONE);
                            mRvMuteList.setVisibility(View.GONE);
                        } else {
                            tvMuteListTitle.setVisibility(View.VISIBLE);
                            mRvMuteList.setVisibility(View.VISIBLE);
                        }
                        break;
                    case TYPE_RECENT:
                        if (clickPosition == 0) {
                            tvRecentUpdatesTitle.setVisibility(View.GONE);
                            mRvRecent.setVisibility(View.GONE);
                        } else {
                            tvRecentUpdatesTitle.setVisibility(View.VISIBLE);
                            mRvRecent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case TYPE_VIEWED:
                        if (clickPosition == 0) {
                            tvViewedUpdatesTitle.setVisibility(View.GONE);
                            mRvViewed.setVisibility(View.GONE);
                        } else {
                            tvViewedUpdatesTitle.setVisibility(View.VISIBLE);
                            mRvViewed.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Each list-type call schedules its own check 300 ms later, so the final check
                // sees the sections as updated by all three adapters; only when none is visible is
                // the empty message shown.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (mRvMuteList.getVisibility() != View.VISIBLE && mRvRecent.getVisibility() != View.VISIBLE && mRvViewed.getVisibility() != View.VISIBLE) {

                            if (searchTextView != null) {

                                // With the query "ann" the message reads No search results found
                                // for 'ann'.
                                String searchString = searchTextView.getText().toString();
                                tvSearchEmptyMsg.setText("No search results found for '" + searchString + "'");
                            }

                            tvSearchEmptyMsg.setVisibility(View.VISIBLE);
                        } else {
                            tvSearchEmptyMsg.setVisibility(View.GONE);
                        }
                    }
                }, 300);
            }
        } catch (Exception e) {
            // Any failure, including a bad cast, is logged and the screen is left as it was.
            Log.e(TAG, "onItemClick: ", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; all view lookups happen in onViewCreated.
        return inflater.inflate(R.layout.fragment_status_home, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so socket events are handled only while the fragment
        // is started.
        EventBus.getDefault().register(this);
        // The receiver is registered on the host activity and must be unregistered from the same
        // activity in onStop, or a second onStart would register it twice.
        registerNetworkReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        unRegisterReceiver();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The session supplies the current user's id, which excludes own statuses from the lists
        // and selects the own-status row's data.
        sessionManager = SessionManager.getInstance(getActivity());
        // Created on the main thread, so delayed runnables posted here run on the UI thread and
        // may touch views.
        mHandler = new Handler();
        contactDB_sqlite = new ContactDB_Sqlite(getActivity());
        from = sessionManager.getCurrentUserID();
        currentUserName = sessionManager.getnameOfCurrentUser();
        mCurrentUserId = sessionManager.getCurrentUserID();
        Log.d(TAG, "onViewCreated: currentUserId: " + mCurrentUserId);
        fileUploadDownloadMgnr = new FileUploadDownloadManager(getActivity());
        // Clears the upload-running flag on view creation; the upload response event clears it as
        // well.
        SharedPrefUtil.setStatusRunning(false);
        ivMyStatusDetail = view.findViewById(R.id.iv_my_status_details);

        // The own-status label, description and avatar share one handler that opens the viewer or,
        // with no own status, the add page.
        view.findViewById(R.id.tv_my_status).setOnClickListener(this);
        view.findViewById(R.id.iv_add_status).setOnClickListener(this);
        tvMyStatusDesc = view.findViewById(R.id.tv_my_status_desc);
        tvMyStatusDesc.setOnClickListener(this);
        view.findViewById(R.id.fab_add_status).setOnClickListener(this);
        ivMyStatusDetail.setOnClickListener(this);

        tvSearchEmptyMsg = view.findViewById(R.id.search_empty_msg);
        myStatusContainer = view.findViewById(R.id.my_status_container);
        tvRecentUpdatesTitle = view.findViewById(R.id.tv_recent_updates);
        tvViewedUpdatesTitle = view.findViewById(R.id.tv_viewed_updates);
        tvMuteListTitle = view.findViewById(R.id.tv_muted_status);

        mRvRecent = view.findViewById(R.id.rv_status_recent);
        mRvViewed = view.findViewById(R.id.rv_status_viewed);
        mRvMuteList = view.findViewById(R.id.rv_status_mute);

        ivStatusAddSmallIcon = view.findViewById(R.id.iv_add_icon_small);
        whatsappStatusCircleView = view.findViewById(R.id.whatsapp_status_circle);
        ivMyStatus = view.findViewById(R.id.iv_add_status);
        // Each list uses the default layout manager, and nested scrolling is turned off so the
        // three lists scroll with their parent rather than on their own.
        mRvRecent.setLayoutManager(AppUtils.getDefaultLayoutManger(getActivity()));
        mRvViewed.setLayoutManager(AppUtils.getDefaultLayoutManger(getActivity()));
        mRvMuteList.setLayoutManager(AppUtils.getDefaultLayoutManger(getActivity()));

        ViewCompat.setNestedScrollingEnabled(mRvRecent, false);
        ViewCompat.setNestedScrollingEnabled(mRvViewed, false);
        ViewCompat.setNestedScrollingEnabled(mRvMuteList, false);

        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);


    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu: --Home fragment---");
        if (menu != null) {
            // Clearing first keeps items added earlier by the host or another fragment from
            // staying next to this fragment's menu.
            menu.clear();
        }
        getActivity().getMenuInflater().inflate(R.menu.fragment_status, menu);

        // Old statuses are deleted from the database each time the menu is built; the returned
        // count is only logged.
        int result = CoreController.getStatusDB(getActivity()).deleteOldStatus();
        Log.d(TAG, "onCreateOptionsMenu: deleted result " + result);

        // The search field is the action view of the search_icon item; all listeners below attach
        // to it.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_icon));
        setSearchViewCollapseExpand(menu);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // On submit the view collapses and its text is cleared, and then the submitted
                // query is applied, so the lists stay filtered by what was typed.
                searchView.setIconifiedByDefault(true);
                searchView.setIconified(true);
                searchView.setQuery("", false);
                searchView.clearFocus();
                setSearchResult(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; an empty string rebuilds the full lists instead.
                setSearchResult(newText);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Closing search hides the empty-results message and brings back the privacy item
                // hidden on open; returning false lets SearchView collapse as usual.
                tvSearchEmptyMsg.setVisibility(View.GONE);
                menu.findItem(R.id.status_privacy).setVisible(true);
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                menu.findItem(R.id.status_privacy).setVisible(false);
            }
        });

        // Starts each menu build collapsed, with an empty query and no focus.
        searchView.setIconifiedByDefault(true);
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);

        searchTextView = searchView.findViewById(R.id.search_src_text);
        searchTextView.setTextColor(Color.WHITE);
        try {
            // Reflection sets TextView's private mCursorDrawableRes to 0, so the cursor is drawn
            // without a drawable; if the field cannot be found or set, the error is logged and the
            // field keeps its default cursor.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); //sets the cursor drawable resource ID to 0 (@null)
        } catch (Exception e) {
            Log.e(TAG, "onCreateOptionsMenu: ", e);
        }
    }

    private void setSearchResult(String newText) {
        // Non-empty text hides the own-status row and filters all three adapters; null or empty
        // text clears the message, shows the row and rebuilds the lists from the database instead
        // of clearing the filters.
        if (newText != null && newText.length() > 0) {
            Log.d(TAG, "StatusAdapter setSearchResult: " + newText);

            myStatusContainer.setVisibility(View.GONE);
            adapterRecent.getFilter().filter(newText);
            adapterViewed.getFilter().filter(newText);
            adapterMute.getFilter().filter(newText);
        } else {
            tvSearchEmptyMsg.setVisibility(View.GONE);
            myStatusContainer.setVisibility(View.VISIBLE);
            refreshStatus();
        }
    }

    private void setSearchViewCollapseExpand(final Menu menu) {
        // Only acts if the menu has a chatsc_searchIcon item: expanding it hides the host's action
        // bar and collapsing shows it again, and the cast assumes the host is HomeScreen.
        MenuItem searchMenuItem = menu.findItem(R.id.chatsc_searchIcon);

        if (searchMenuItem != null) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    ((HomeScreen) getActivity()).getSupportActionBar().show();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    ((HomeScreen) getActivity()).getSupportActionBar().hide();
                    return true;
                }
            });

            // Puts the same SearchView in as that item's action view.
            MenuItemCompat.setActionView(searchMenuItem, searchView);

        }
    }

    private void registerNetworkReceiver() {
        IntentFilter iFilter = new IntentFilter();
        // The platform's connectivity-change broadcast action, the only action in this filter.
        final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
        iFilter.addAction(CONNECTIVITY_CHANGE);
        getActivity().registerReceiver(networkChangeReceiver, iFilter);
    }

    private void unRegisterReceiver() {
        getActivity().unregisterReceiver(networkChangeReceiver);
    }

    //returns recent statuses ,viewed statuses and muted statuses
    // based on "type" passed to this function
    private List<StatusModel> getOtherStatus(String type) {
        List<StatusModel> otherStatuses = new LinkedList<>();

        // Ids of every user with a stored status; the current user is removed so own statuses
        // never appear in these sections.
        LinkedList<String> allUserIds = CoreController.getStatusDB(getActivity()).getStatusUserIds();
        //remove current user id from list
        if (allUserIds != null && allUserIds.contains(mCurrentUserId)) {
            allUserIds.remove(mCurrentUserId);
        }


        // With no other users the section for this type is hidden and an empty list is returned
        // without any per-user queries.
        if (allUserIds == null || allUserIds.size() == 0) {
            switch (type) {
                case TYPE_RECENT:
                    tvRecentUpdatesTitle.setVisibility(View.GONE);
                    mRvRecent.setVisibility(View.GONE);
                    break;
                case TYPE_VIEWED:
                    tvViewedUpdatesTitle.setVisibility(View.GONE);
                    mRvViewed.setVisibility(View.GONE);
                    break;
                case TYPE_MUTED:
                    tvMuteListTitle.setVisibility(View.GONE);
                    mRvMuteList.setVisibility(View.GONE);
                    break;
            }
            return otherStatuses;
        }

        // The section is shown first and hidden again at the end if no user qualifies.
        switch (type) {
            case TYPE_RECENT:
                tvRecentUpdatesTitle.setVisibility(View.VISIBLE);
                mRvRecent.setVisibility(View.VISIBLE);
                break;
            case TYPE_VIEWED:
                tvViewedUpdatesTitle.setVisibility(View.VISIBLE);
                mRvViewed.setVisibility(View.VISIBLE);
                break;
            case TYPE_MUTED:
                tvMuteListTitle.setVisibility(View.VISIBLE);
                mRvMuteList.setVisibility(View.VISIBLE);
                break;
        }

        // Four database queries per user for each type, and a refresh runs all three types, so a
        // refresh with 10 users makes 120 per-user queries.
        for (String userId : allUserIds) {
            StatusModel recentStatus = CoreController.getStatusDB(getActivity()).getRecentStatus(userId);//returns 1 record from each user with latest uploaded time
            boolean isMutedUser = CoreController.getStatusDB(getActivity()).isMutedUser(recentStatus.getUserId());
            int unViewedCount = CoreController.getStatusDB(getActivity()).getUnViewedStatusCount(recentStatus.getUserId());
            int totalCount = CoreController.getStatusDB(getActivity()).getStatusCount(userId);

            switch (type) {
                case TYPE_VIEWED:
                    // This reduces to unViewedCount == 0, e.g. total 3 and unviewed 0; muted users
                    // are left for the muted list.
                    if (totalCount - unViewedCount == totalCount && !isMutedUser) {
                        otherStatuses.add(recentStatus);
                    }
                    break;
                case TYPE_RECENT:
                    // This reduces to unViewedCount > 0, e.g. total 3 and unviewed 1 gives 3 > 2;
                    // with non-negative counts an unmuted user lands in exactly one of recent or
                    // viewed.
                    if (totalCount > totalCount - unViewedCount && !isMutedUser) {
                        otherStatuses.add(recentStatus);
                    }
                    break;
                case TYPE_MUTED:
                    if (isMutedUser) {
                        otherStatuses.add(recentStatus);
                    }
                    break;
            }
        }

        //if list is empty make the textview and recyclerview invisible
        switch (type) {
            case TYPE_RECENT:
                if (otherStatuses.size() == 0) {
                    tvRecentUpdatesTitle.setVisibility(View.GONE);
                    mRvRecent.setVisibility(View.GONE);
                }
                break;
            case TYPE_VIEWED:
                if (otherStatuses.size() == 0) {
                    tvViewedUpdatesTitle.setVisibility(View.GONE);
                    mRvViewed.setVisibility(View.GONE);
                }
                break;
            case TYPE_MUTED:
                if (otherStatuses.size() == 0) {
                    tvMuteListTitle.setVisibility(View.GONE);
                    // The empty muted section also drops its adapter, unlike the other two.
                    mRvMuteList.setAdapter(null);
                    mRvMuteList.setVisibility(View.GONE);
                }
                break;
        }

        return otherStatuses;
    }

    private void setRecentAdapter() {
        // Each setter builds a new adapter from fresh database rows with this fragment as the
        // click listener; only the muted adapter gets true as the fourth argument.
        adapterRecent = new StatusAdapter(getActivity(), getOtherStatus(TYPE_RECENT), TYPE_RECENT, false, StatusHomeFragment.this);
        mRvRecent.setAdapter(adapterRecent);
        adapterRecent.notifyDataSetChanged();
    }

    private void setViewedAdapter() {
        adapterViewed = new StatusAdapter(getActivity(), getOtherStatus(TYPE_VIEWED), TYPE_VIEWED, false, StatusHomeFragment.this);
        mRvViewed.setAdapter(adapterViewed);
        adapterViewed.notifyDataSetChanged();
    }

    private void setMuteListAdapter() {
        adapterMute = new StatusAdapter(getActivity(), getOtherStatus(TYPE_MUTED), TYPE_MUTED, true, StatusHomeFragment.this);
        mRvMuteList.setAdapter(adapterMute);
        adapterMute.notifyDataSetChanged();
    }

    //when status item clicked ,status view page will be started by this method
    private void startStatusViewActivity(String id, String userId, String timeUploaded, boolean isMyStatus) {
        // The viewer receives the status id, its owner, the formatted upload time and whether it
        // is the current user's own status.
        Intent statusViewIntent = new Intent(getActivity(), StatusViewActivity.class);
        statusViewIntent.putExtra("id", id);
        statusViewIntent.putExtra("user_id", userId);
        statusViewIntent.putExtra("status_uploaded_time", timeUploaded);
        statusViewIntent.putExtra("my_status", isMyStatus);
        startActivity(statusViewIntent);
    }

    private void startMyStatusListActivity() {
        Intent intent = new Intent(getActivity(), MyStatusListActivity.class);
        startActivity(intent);
        // Applies the app's enter/exit animation to the switch, as the privacy and add pages do.
        getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the host activity and the privacy item opens the privacy screen; both still
        // fall through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        } else if (item.getItemId() == R.id.status_privacy) {
            startPrivacyActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    private void startPrivacyActivity() {
        Intent privacyIntent = new Intent(getContext(), StatusPrivacyActivity.class);
        startActivity(privacyIntent);
        getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.iv_add_status:
            case R.id.tv_my_status_desc:
            case R.id.tv_my_status:
                startNextPage();
                break;
            case R.id.fab_add_status:
                startStatusAddPage();
                break;
            case R.id.iv_my_status_details:
                startMyStatusListActivity();
                break;

        }
    }

    private void startNextPage() {
        // Opens the viewer at the current user's latest status, or the add page when there is
        // none.
        StatusModel recentStatus = CoreController.getStatusDB(getActivity()).getRecentStatus(mCurrentUserId);//returns the latest uploaded status of the current user
        if (recentStatus != null) {
            // True only when the returned status belongs to the current user; a null user id gives
            // false.
            boolean isMyStatus = (recentStatus.getUserId() != null && recentStatus.getUserId().equals(mCurrentUserId)) ? true : false;
            String timeUploaded = AppUtils.getStatusTime(getActivity(), recentStatus.getTimeUploaded());
            startStatusViewActivity(recentStatus.getId(), recentStatus.getUserId(), timeUploaded, isMyStatus);
        } else {
            startStatusAddPage();
        }
    }

    private boolean checkMyStatusAvailable() {
        Log.d(TAG, "checkMyStatusAvailable: ");
        // Any count above zero marks the own status as available.
        myTotalStatusCount = CoreController.getStatusDB(getActivity()).getStatusCount(mCurrentUserId);
        if (myTotalStatusCount > 0) {
            isMyStatusAvailable = true;
        } else {
            isMyStatusAvailable = false;
        }

        Log.d(TAG, "checkMyStatusAvailable: " + myTotalStatusCount);

        return isMyStatusAvailable;
    }

    private void startStatusAddPage() {
        // On API 23 and later the add page opens only if both camera and storage are already
        // granted; otherwise permission is requested and the user must tap again once it is
        // granted. Below API 23 it opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isCameraPermissionGiven = checkCameraPermission();
            boolean isWriteMediaPermissionGiven = checkWriteExternalStoragePermission();
            if (isCameraPermissionGiven && isWriteMediaPermissionGiven) {
                startActivity(new Intent(getActivity(), StatusAddActivity.class));
                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
            } else {
                requestPermission();
            }
        } else {
            startActivity(new Intent(getActivity(), StatusAddActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }

    // requesting permission
    private void requestPermission() {
        // Requested through the host activity, so the result is delivered to the activity with
        // code 10 and not to this fragment.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                STATUS_RUNTIME_PERMISSION_CODE);
    }

    // checking  permissions
    private boolean checkWriteExternalStoragePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkCameraPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        appOpen = true;
        // Old statuses are also deleted on every resume, before the lists below are rebuilt from
        // the database.
        int result = CoreController.getStatusDB(getActivity()).deleteOldStatus();
        Log.d(TAG, "onResume deleted result: " + result);

        Log.d(TAG, "onResume: currentUserId: " + mCurrentUserId);
        // The own-status row is updated 2000 ms after resume, while the other sections rebuild at
        // once below.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMyStatus();
            }
        }, 2000);

        // Clears the gallery selection held in the shared StatusData instance.
        StatusData.getInstance().selectedGalleryItems = null;

        refreshStatus();

        // Requests the current user's status history, makes this fragment the network listener,
        // runs the full fetch only until it is marked completed, and then checks for pending
        // uploads.
        MessageService.getStatusHistory(mCurrentUserId);
        NetworkChangeReceiver.setListener(this);
        if (!SharedPrefUtil.isFetchAllCompleted()) {
            StatusSocketEvents.fetchAllStatus(getActivity());
        }

        StatusUploadUtil.getInstance().checkAndUploadStatus(getActivity());
    }

    //update myStatus visibility based on my status item available or not
    private void updateMyStatus() {
        Log.d(TAG, "updateMyStatus: ");
        try {
            isMyStatusAvailable = checkMyStatusAvailable();
            // With own statuses the ring shows the total with none viewed, the detail icon
            // appears, and the row shows the latest status's time and image; otherwise the default
            // avatar and add prompt are shown.
            if (myTotalStatusCount > 0) {
                ivStatusAddSmallIcon.setVisibility(View.GONE);
                whatsappStatusCircleView.setVisibility(View.VISIBLE);
                whatsappStatusCircleView.setTotal(myTotalStatusCount);
                whatsappStatusCircleView.setViewed(0);
                ivMyStatusDetail.setVisibility(View.VISIBLE);

                StatusModel recentStatus = CoreController.getStatusDB(getActivity()).getRecentStatus(mCurrentUserId);
                tvMyStatusDesc.setText(AppUtils.getStatusTime(getActivity(), recentStatus.getTimeUploaded()));
                StatusUtil.setImage(getActivity(), ivMyStatus, recentStatus);
            } else {
                ivMyStatusDetail.setVisibility(View.GONE);
                ivStatusAddSmallIcon.setVisibility(View.VISIBLE);
                ivMyStatus.setImageResource(R.drawable.personprofile);
                whatsappStatusCircleView.setVisibility(View.GONE);
                tvMyStatusDesc.setText(getString(R.string.tap_to_add_status_update));
            }
        } catch (Exception e) {

            // Any failure, such as a missing latest status, is logged and leaves the row as it
            // was.
            Log.e(TAG, "updateMyStatus: ", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so network callbacks treat the screen as not in front.
        appOpen = false;
    }


    //An Event Listener for events from the Socket services class
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReceviceMessageEvent event) {
        // Events with no object or no name are ignored.
        if (event == null) {
            return;
        }

        if (event.getEventName() == null) {
            return;
        }

        switch (event.getEventName()) {
            case "sc_media_status":
                //this is when you get an status from other user
                Log.d(TAG, "onMessageEvent: EVENT_STATUS");
                // A status pushed live by another user is stored and shown through the same path
                // as offline ones.
                addNewStatusFromServer(event, false);
                break;

            case "sc_media_status_ack":
                //Acknowledge for status you uploaded
                try {
                    Log.d(TAG, "onMessageEvent: EVENT_STATUS_ACK ");
                    // The muted-user count is read before the ack is applied; the lists are
                    // rebuilt only if it grew, e.g. from 2 to 3.
                    int mutesCount = CoreController.getStatusDB(getActivity()).getMutedUsersCount();
                    Log.d(TAG, "onMessageEvent: " + mutesCount);
                    StatusUtil.statusAckResult(getActivity(), event, mCurrentUserId);
                    //check whether new  status added to  muted status and refresh if needed
                    if (CoreController.getStatusDB(getActivity()).getMutedUsersCount() > mutesCount) {
                        refreshStatus();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onMessageEvent: ", e);
                }
                break;

            case "sc_media_status_response":
                //Response for upload status to server
                try {
                    Log.d(TAG, "onMessageEvent: EVENT_STATUS_RESPONSE ");
                    // The upload response only clears the running flag set during upload.
                    SharedPrefUtil.setStatusRunning(false);
                } catch (Exception e) {
                    Log.e(TAG, "onMessageEvent: ", e);
                }
                break;
            case "sc_remove_media_status":
                //delete status confirmation received from server ,for status you deleted
                Log.d(TAG, "onMessageEvent: EVENT_STATUS_DELETE");
                // After the delete is applied, the lists are rebuilt 1000 ms later.
                StatusUtil.afterStatusDelete(event, getActivity());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshStatus();
                    }
                }, 1000);
                break;
            case "sc_mute_status":
                //Mute user status for receiver
                Log.d(TAG, "onMessageEvent: EVENT_STATUS_MUTE");
                StatusUtil.afterMuteResponse(event, getActivity());
                break;
            case "sc_media_message_status_update":
                //Acknowledge  update from the viewer
                Log.d(TAG, "onMessageEvent: EVENT_STATUS_UPDATE ");
                StatusUtil.statusAckByOthers(getActivity(), event, mCurrentUserId);
                break;
            case "sc_get_media_status":
                //fetch all response
                Log.d(TAG, "onMessageEvent: EVENT_STATUS_FETCH_ALL");
                StatusUtil.afterFetchAllResponse(event, getActivity());
                break;
            case "sc_get_offline_status":
                //get status stored offline
                addNewStatusFromServer(event, true);
                Log.d(TAG, "onMessageEvent: EVENT_STATUS_OFFLINE");
                break;
        }
    }

    //common function to add received new status both real time and offline
    private synchronized void addNewStatusFromServer(ReceviceMessageEvent event, boolean fromOffline) {
        try {
            // Parsing returns null for input it cannot use, in which case nothing is stored.
            StatusModel statusModel = StatusUtil.getPojoFromJson(event.getObjectsArray(), fromOffline);

            if (statusModel != null) {
                Log.d(TAG, "addNewStatusFromServer: " + statusModel.getId());

                // Statuses from the current user are dropped, and so are those from a user marked
                // "1" in either blocked check below.
                if (statusModel.getUserId().equals(mCurrentUserId)) {
                    Log.i(TAG, "addNewStatusFromServer: current user status");
                    return;
                }

                if (contactDB_sqlite.getBlockedStatus(statusModel.getUserId(), false).equals("1")) {
                    return;
                }
                if (contactDB_sqlite.getBlockedMineStatus(statusModel.getUserId(), false).equals("1")) {
                    return;
                }

                // The stored doc ID is rebuilt as the user ID, a dash and the status ID, so user
                // "u7" with status "42" gives "u7-42". The duplicate check and the delivery ack
                // use the same value.
                String newDocId = statusModel.getUserId() + "-" + statusModel.getId();
                //check status already added ,if it was added ,no need to add again
                int result = CoreController.getStatusDB(getActivity()).getStatusCountByDocId(newDocId);
                Log.d(TAG, "addNewStatusFromServer: " + 0);
                // Only an unseen doc id is inserted, so a status that arrives both live and
                // offline is stored and acknowledged once.
                if (result == 0) {
                    String from = statusModel.getUserId();
                    statusModel.setDocId(newDocId);
                    // Stored first, then the lists are rebuilt, then ack "2" goes to the sender
                    // with the doc id and status id; duplicates send no ack.
                    CoreController.getStatusDB(getActivity()).insertNewStatus(Collections.singletonList(statusModel), mCurrentUserId);
                    refreshStatus();
                    //send ack-2 that status delivered
                    StatusSocketEvents.sendAckToServer(getActivity(), from, newDocId, statusModel.getId(), "2");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "addNewStatusFromServer: ", e);
        }
    }

    private void refreshStatus() {
        // Rebuilds recent, viewed and muted in turn, each reading the database again and setting
        // its own section's visibility.
        setRecentAdapter();
        setViewedAdapter();
        setMuteListAdapter();
    }

    //when network status changed this function will call
    @Override
    public void networkAvailable(boolean isNetworkAvailable) {

        Log.d(TAG, "networkAvailable: " + isNetworkAvailable);

        // Any report of no network marks a failure; when the network comes back with the screen
        // open, the branch below only logs.
        if (isNetworkAvailable == false) {
            isNetworkFailed = true;
        }
        //when network available success
        if (appOpen && isNetworkAvailable && isNetworkFailed) {
            Log.d(TAG, "networkAvailable: true & app open ");
        }
    }

    //when clicked on alert dialog positive button,this method will call.
    @Override
    public void onPositiveBtnClick(Object data) {

        try {
            // the same listener is used for both mute and unmute
            StatusModel statusModel = (StatusModel) data;

            // The model's current state decides mute or unmute; the lists are then rebuilt so the
            // user moves between the muted section and the others.
            StatusUtil.muteUnmute(getActivity(), statusModel);
            refreshStatus();

        } catch (Exception e) {
            Log.e(TAG, "onPositiveBtnClick: ", e);
        }

    }

    @Override
    public void onNegativeBtnClick() {
        // Cancelling the dialog changes nothing beyond this log line.
        Log.d(TAG, "onNegativeBtnClick: cancel ");
    }
}
