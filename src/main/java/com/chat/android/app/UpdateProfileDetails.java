/*
 * Lets the signed-in user edit date of birth, email, state and area, then posts them to an update
 * endpoint together with the stored name, user id and two stored image values. onCreate binds the
 * views, builds the state list from a string array, then fills the fields from SessionManager and
 * loads the matching area list, so areas exist before any dialog opens. The state and area pickers
 * share one Dialog field and mark the chosen row with string "true"/"false" flags; picking a state
 * rebuilds the area list and resets the area field. On a reply carrying a non-empty name, the
 * server's values are written back into SessionManager and the screen closes.
 */
package com.chat.android.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.chat.android.R;
import com.chat.android.app.adapter.AreaSelectAdapter;
import com.chat.android.app.adapter.StateSelectAdapter;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.AreaSelectPojo;
import com.chat.android.core.model.StateSelectPojo;
import com.chat.android.core.model.UserStatusData;
import com.chat.android.core.service.ServiceRequest;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class UpdateProfileDetails extends CoreActivity implements View.OnClickListener {
    private static final String TAG = "UpdateProfileDetails";

    private EditText date_of_br_edittext;
    private RelativeLayout state_layout, area_layout;
    private TextView state_edittext, area_edittext;
    private EditText email_edittext;
    /**
     * Read once in onCreate and sent as "userId"; it is not refreshed if the session changes while
     * the screen is open.
     */
    private String mCurrentUserId;
    private SessionManager msessionmanager;

    /**
     * Shared by both pickers: each open replaces these with a new dialog and view, and the item
     * listener dismisses whichever was opened last.
     */
    Dialog category_dialog;
    View category_view;

    /**
     * Backing lists handed by reference to the adapters, so flag changes made here show after
     * notifyDataSetChanged; each entry's selection is kept as the string "true" or "false", not a
     * boolean.
     */
    private ArrayList<StateSelectPojo> state_array_list = new ArrayList<StateSelectPojo>();
    private ArrayList<AreaSelectPojo> area_array_list = new ArrayList<AreaSelectPojo>();

    private StateSelectAdapter state_adapter;
    private AreaSelectAdapter area_adapter;
    /**
     * Set only inside the date picker callback; both are rebuilt on every pick, so no earlier
     * value is reused.
     */
    Calendar minAdultAge, userAge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        msessionmanager = SessionManager.getInstance(this);
        mCurrentUserId = SessionManager.getInstance(this).getCurrentUserID();

        date_of_br_edittext = (EditText) findViewById(R.id.date_of_br_edittext);
        state_layout = (RelativeLayout) findViewById(R.id.state_layout);
        area_layout = (RelativeLayout) findViewById(R.id.area_layout);
        state_edittext = (TextView) findViewById(R.id.state_edittext);
        area_edittext = (TextView) findViewById(R.id.area_edittext);
        email_edittext = (EditText) findViewById(R.id.email_edittext);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // This later call sets the final soft input mode: the window resizes for the keyboard and
        // the keyboard is asked to show.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_update_profile).setOnClickListener(this);
        // Both the date row and its text field open the same picker, so a tap on either gives the
        // same result.
        findViewById(R.id.date_layout).setOnClickListener(this);
        findViewById(R.id.date_of_br_edittext).setOnClickListener(this);

        // The state list must be built before setPreviousText, which loads areas for the saved
        // state.
        setStateAndArea();
        setPreviousText();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Copies the values last stored in SessionManager into the fields, so an unchanged form
     * resubmits the saved profile.
     */
    private void setPreviousText() {
        email_edittext.setText(msessionmanager.getKeyUserMailid());
        date_of_br_edittext.setText(msessionmanager.getKeyUserDob());
        area_edittext.setText(msessionmanager.getKey_userArea());
        state_edittext.setText(msessionmanager.getKeyUserState());
        if (state_edittext.getText() != null) {
            // An empty saved state still loads a list, because setAreaList picks the second area
            // array for any name other than Selangor.
            setAreaList(state_edittext.getText().toString());
        }
    }

    /**
     * Every state starts unselected; the pickers flip one flag to "true" when a row is tapped.
     */
    private void setStateAndArea() {
        state_array_list.clear();
        String[] myResArray1;
        myResArray1 = getResources().getStringArray(R.array.state);
        for (int i = 0; i < myResArray1.length; i++) {
            StateSelectPojo category_obj = new StateSelectPojo();
            category_obj.setState_name(myResArray1[i]);
            category_obj.setSelected_item("false");
            state_array_list.add(category_obj);
        }
        state_layout.setOnClickListener(this);
        area_layout.setOnClickListener(this);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    public void StateSelectAlert() {
        // The dialog is 80% of the screen width, for example 864 px on a 1080 px wide display, and
        // wraps its height.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
        category_view = View.inflate(UpdateProfileDetails.this, R.layout.area_choose_layout, null);
        category_dialog = new Dialog(UpdateProfileDetails.this);
        category_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        category_dialog.setContentView(category_view);
        // Taps outside do not close the dialog, so it ends only through a row pick or the back
        // key.
        category_dialog.setCanceledOnTouchOutside(false);
        category_dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        category_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ListView category_list = (ListView) category_view.findViewById(R.id.cat_list);
        TextView title_text = (TextView) category_view.findViewById(R.id.title_text);
        title_text.setText("Choose State");
        // A new adapter over the same list is made on each open, so flags set by earlier picks are
        // still shown.
        state_adapter = new StateSelectAdapter(this, state_array_list);
        category_list.setAdapter(state_adapter);
        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                state_adapter.setselectedindex(position);
                area_array_list.clear();

                // Clears any old "true" flag before setting the new one, keeping at most one
                // selected state.
                for (int k = 0; k < state_array_list.size(); k++) {
                    if (state_array_list.get(k).getSelected_item().equalsIgnoreCase("true")) {
                        state_array_list.get(k).setSelected_item("false");
                    }
                }

                state_array_list.get(position).setSelected_item("true");
                state_adapter.notifyDataSetChanged();
                state_edittext.setText(state_array_list.get(position).getState_name());
                String state_String = state_array_list.get(position).getState_name();
                // Changing state rebuilds the area list and puts its first entry in the area
                // field, so an area from the previous state does not remain.
                setAreaList(state_String);
                area_edittext.setText(area_array_list.get(0).getArea_name());
                category_dialog.dismiss();
            }
        });
        category_dialog.show();
    }

    /**
     * Chooses the area array by state name: "Selangor" in any letter case gives area1, every other
     * name, including an empty one, gives area2.
     */
    private void setAreaList(String state_String) {
        // Cleared first so a second call replaces the areas rather than appending to them.
        area_array_list.clear();
        if (state_String.equalsIgnoreCase("Selangor")) {
            String[] myResArray;
            myResArray = getResources().getStringArray(R.array.area1);
            for (int i = 0; i < myResArray.length; i++) {
                AreaSelectPojo category_obj = new AreaSelectPojo();
                category_obj.setArea_name(myResArray[i]);
                category_obj.setSelected_item("false");
                area_array_list.add(category_obj);
            }
        } else {
            String[] myResArray2;
            myResArray2 = getResources().getStringArray(R.array.area2);
            for (int i = 0; i < myResArray2.length; i++) {
                AreaSelectPojo category_obj = new AreaSelectPojo();
                category_obj.setArea_name(myResArray2[i]);
                category_obj.setSelected_item("false");
                area_array_list.add(category_obj);
            }
        }
        // This creates the state adapter even before the state dialog has opened. The area item
        // click below calls state_adapter, and it relies on this having run from onCreate.
        if (state_adapter == null)
            state_adapter = new StateSelectAdapter(this, state_array_list);

    }

    public void AreaSelectAlert() {
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
        category_view = View.inflate(UpdateProfileDetails.this, R.layout.area_choose_layout, null);
        category_dialog = new Dialog(UpdateProfileDetails.this);
        category_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        category_dialog.setContentView(category_view);
        category_dialog.setCanceledOnTouchOutside(false);
        category_dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        category_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ListView category_list = (ListView) category_view.findViewById(R.id.cat_list);
        TextView title_text = (TextView) category_view.findViewById(R.id.title_text);
        title_text.setText("Choose Area");
        // Built over area_array_list as it is at open time; a state change made later rebuilds
        // that list before the next open.
        area_adapter = new AreaSelectAdapter(this, area_array_list);
        category_list.setAdapter(area_adapter);
        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                state_adapter.setselectedindex(position);

                // Same single-selection rule as the state picker: old flags are reset, then only
                // the tapped row is marked.
                for (int k = 0; k < area_array_list.size(); k++) {
                    if (area_array_list.get(k).getSelected_item().equalsIgnoreCase("true")) {
                        area_array_list.get(k).setSelected_item("false");
                    }
                }

                area_array_list.get(position).setSelected_item("true");
                area_adapter.notifyDataSetChanged();
                area_edittext.setText(area_array_list.get(position).getArea_name());
                category_dialog.dismiss();
            }
        });
        category_dialog.show();
    }

    /**
     * Shows the progress dialog first, then runs the checks in order; each failing check marks its
     * field, hides the dialog and returns before any request is built.
     */
    private void updateDetails() {
        showProgressDialog();
        if (date_of_br_edittext.getText().toString().equalsIgnoreCase("")) {
            date_of_br_edittext.setError("Please select the date");
            hideProgressDialog();
            return;
        }

        if (email_edittext.getText().toString().equalsIgnoreCase("")) {
            email_edittext.setError("Please enter the email");
            hideProgressDialog();
            return;
        }

        // Only reached for non-empty email text, so an empty field shows the "enter" message
        // rather than the "valid" one.
        if (!AppUtils.isValidEmail(email_edittext.getText().toString())) {
            email_edittext.setError("Please enter the valid email");
            hideProgressDialog();
            return;
        }

        if (state_edittext.getText().toString().equalsIgnoreCase("")) {
            state_edittext.setError("Please select the state");
            hideProgressDialog();
            return;
        }

        if (area_edittext.getText().toString().equalsIgnoreCase("")) {
            area_edittext.setError("Please select the area");
            hideProgressDialog();
            return;
        }


        // The request carries the five form values plus name, id and two image values taken from
        // SessionManager, which this screen does not edit.
        final HashMap<String, String> params = new HashMap<>();
        String user_name = msessionmanager.getnameOfCurrentUser();
        String date_of_br_value = date_of_br_edittext.getText().toString();
        String email = email_edittext.getText().toString();
        String state = state_edittext.getText().toString();
        String area = area_edittext.getText().toString();
        String icImage = SessionManager.getInstance(this).getKeyProfilePic();
        String paymentReceipt = SessionManager.getInstance(this).getKeyPaymentPic();
        Log.d(TAG, "updateDetails icImage: " + icImage);
        Log.d(TAG, "updateDetails paymentReceipt : " + paymentReceipt);

        params.put("Name", user_name);
        params.put("DOB", date_of_br_value);
        params.put("Email", email);
        params.put("State", state);
        params.put("Area", area);
        params.put("userId", mCurrentUserId);
        params.put("IC_image", icImage);
        params.put("Payment_Receipt", paymentReceipt);

        ServiceRequest mservicerequest = new ServiceRequest(UpdateProfileDetails.this);
        // Replies come back through one of the two listener methods, and both paths hide the
        // progress dialog.
        mservicerequest.makeServiceRequest("https://chat-api.example/api/updateuser", Request.Method.POST, params, new ServiceRequest.ServiceListener() {
            @Override
            public void onCompleteListener(String response) {
                try {
                    // Success is judged by the parsed reply, not by the HTTP status alone: a body
                    // without a non-empty name counts as a server error.
                    UserStatusData mChatData = new GsonBuilder().create().fromJson(response, UserStatusData.class);
                    SessionManager mSessionMgr = SessionManager.getInstance(UpdateProfileDetails.this);

                    if (mChatData.getName() != null && !mChatData.getName().isEmpty()) {
                        // The session is overwritten with the server's copy of each field, so the
                        // next setPreviousText shows what the server stored.
                        mSessionMgr.setnameOfCurrentUser(mChatData.getName());
                        mSessionMgr.setKeyProfilePic(mChatData.getIC_image());
                        mSessionMgr.setKeyPaymentPic(mChatData.getPayment_Receipt());
                        mSessionMgr.setKey_userArea(mChatData.getArea());
                        mSessionMgr.setKeyUserStat(mChatData.getState());
                        mSessionMgr.setKeyUserDob(mChatData.getDOB());
                        mSessionMgr.setKeyUserMailid(mChatData.getEmail());

                        Toast.makeText(UpdateProfileDetails.this, UpdateProfileDetails.this.getString(R.string.profile_details_updated), Toast.LENGTH_SHORT).show();
                        // Closes the screen only on success; on failure the user stays with the
                        // form as entered.
                        finish();

                    } else {
                        Toast.makeText(UpdateProfileDetails.this, UpdateProfileDetails.this.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                    hideProgressDialog();
                } catch (Exception e) {
                    // A reply that does not parse ends the wait as a server error does.
                    Log.e(TAG, "onCompleteListener: ", e);
                    hideProgressDialog();
                    Toast.makeText(UpdateProfileDetails.this, UpdateProfileDetails.this.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onErrorListener(int errorCode) {
                // Network or HTTP failures leave the form and session untouched and only show the
                // generic server error.
                hideProgressDialog();
                Toast.makeText(UpdateProfileDetails.this, UpdateProfileDetails.this.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered in onCreate and setStateAndArea to its picker or
        // action.
        switch (v.getId()) {
            case R.id.area_layout:
                hideKeyboard();
                // The area dialog opens only when an area list is loaded. setPreviousText already
                // loads one in onCreate.
                if (area_array_list.size() > 0) {
                    AreaSelectAlert();
                } else
                    Toast.makeText(UpdateProfileDetails.this, "First select any one state", Toast.LENGTH_LONG).show();
                break;
            case R.id.state_layout:
                hideKeyboard();
                StateSelectAlert();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_update_profile:
                // The network is checked before validation, so with no connection the fields are
                // not checked at all.
                if (AppUtils.isNetworkAvailable(UpdateProfileDetails.this))
                    updateDetails();
                else
                    Toast.makeText(UpdateProfileDetails.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.date_layout:
                ChooseDateOfBirth();
                break;
            case R.id.date_of_br_edittext:
                ChooseDateOfBirth();
                break;
        }
    }

    /**
     * Opens a picker preset to today; a chosen date is written to the field only when it is at
     * least 18 years back.
     */
    private void ChooseDateOfBirth() {
        hideKeyboard();

        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog date_picker = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog_MinWidth,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        date_of_br_edittext.setError(null);
                        // Built at midnight of the picked day, while the cutoff below keeps the
                        // current time of day.
                        userAge = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        // the user must be at least 18 years old
                        minAdultAge = new GregorianCalendar();
                        minAdultAge.add(Calendar.YEAR, -18);
                        // The cutoff is now minus 18 years; a birth date after it is rejected.
                        // Picking exactly the cutoff day is accepted, because its midnight falls
                        // before the cutoff's current time.
                        if (minAdultAge.before(userAge)) {
                            AppUtils.errorEdit(UpdateProfileDetails.this, date_of_br_edittext, getResources().getString(R.string.date_age_validation_alert));
                            AppUtils.alert(UpdateProfileDetails.this, getResources().getString(R.string.action_sorry), getResources().getString(R.string.date_age_validation_alert));
                        } else {
                            String date_of_month = "" + dayOfMonth;
                            String month_of_year = "" + (monthOfYear + 1);

                            // Pads day and month to two digits; day 5 with monthOfYear 2 gives
                            // "05/03/" followed by the year, since monthOfYear counts from 0.
                            if (dayOfMonth < 10)
                                date_of_month = "0" + dayOfMonth;
                            if ((monthOfYear + 1) < 10)
                                month_of_year = "0" + (monthOfYear + 1);
                            date_of_br_edittext.setText(date_of_month + "/" + month_of_year + "/" + year);
                        }
                    }
                }, year, m, dd);
        // A transparent window background lets the Holo picker theme draw its own frame.
        date_picker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        date_picker.show();
    }

}
