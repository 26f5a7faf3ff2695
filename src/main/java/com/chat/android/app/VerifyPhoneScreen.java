/*
 * Checks the phone number the user enters, stores it in the session and posts it with device
 * details to the login endpoint through ServiceRequest. loginListener handles the reply. A parse
 * failure or an error number other than "0" shows a dialog and stays on this screen. Success
 * stores the decoded name and status, the code and the countdown start, then opens
 * ScimboSmsVScreen and finishes. A user who is signed in, verified and has a profile goes home
 * before any layout is set.
 */
package com.chat.android.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.chat.android.MyFirebaseInstanceIDService;
import com.chat.android.R;
import com.chat.android.core.ActivityLauncher;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.SCLoginModel;
import com.chat.android.core.scimbohelperclass.ScimboDialogUtils;
import com.chat.android.core.service.ServiceRequest;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Launcher: takes the country code and phone number, asks the server for a code (/api/Login) and
 * opens the code screen. A signed-in user with a complete profile goes straight home.
 */
public class VerifyPhoneScreen extends CoreActivity {

    private static final String TAG = "VerifyPhoneScreen";
    private static final int SMS_PERMISSION_CODE = 12;
    private EditText etCountryCode, etPhoneNumber;

    /**
     * Kept in a field so ServiceRequest can call it back; both callbacks hide the progress dialog
     * first.
     */
    private final ServiceRequest.ServiceListener loginListener = new ServiceRequest.ServiceListener() {
        @Override
        public void onCompleteListener(String response) {
            hideProgressDialog();
            SCLoginModel model = null;
            try {
                // A reply Gson cannot parse leaves model null, which falls into the failure dialog
                // below.
                model = new GsonBuilder().create().fromJson(response, SCLoginModel.class);
            } catch (Exception e) {
                Log.e(TAG, "onCompleteListener: ", e);
            }
            // Only an errNum of exactly "0" counts as success; a missing errNum fails too.
            if (model == null || !"0".equals(model.getErrNum())) {
                new AlertDialog.Builder(VerifyPhoneScreen.this).setTitle("Login failed")
                        .setMessage("Please verify your mobile number and try again!")
                        .setNegativeButton("OK", null).show();
                return;
            }
            // Same bookkeeping as ScimboSmsVScreen.resend: name/status into "global_settings",
            // the countdown start and the code.
            SharedPreferences.Editor editor = getSharedPreferences("global_settings", MODE_PRIVATE).edit();
            if (model.getName() != null && !model.getName().isEmpty()) {
                // Name and status arrive Base64-encoded and are decoded with the platform default
                // charset; an empty or absent field leaves the stored value as it is.
                editor.putString("userName", new String(Base64.decode(model.getName(), Base64.DEFAULT)));
            }
            if (model.getStatus() != null && !model.getStatus().isEmpty()) {
                editor.putString("Status", new String(Base64.decode(model.getStatus(), Base64.DEFAULT)));
            }
            editor.apply();
            SessionManager sessionManager = SessionManager.getInstance(VerifyPhoneScreen.this);
            sessionManager.setOTPCountDownTime();
            try {
                // The code is read from the raw JSON; if it is missing this is only logged and the
                // code screen still opens.
                sessionManager.setLoginOTP(new JSONObject(response).getString("code"));
            } catch (Exception e) {
                Log.e(TAG, "onCompleteListener: no code", e);
            }
            Intent intent = new Intent(VerifyPhoneScreen.this, ScimboSmsVScreen.class);
            intent.putExtra("FromVerifyPage", true);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the code screen does
            // not return here.
            finish();
        }

        @Override
        public void onErrorListener(int error_code) {
            hideProgressDialog();
            // Any request error shows the check-internet dialog; the user can tap Next again.
            ScimboDialogUtils.showCheckInternetDialog(VerifyPhoneScreen.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = SessionManager.getInstance(this);
        if (!sessionManager.getCurrentUserID().isEmpty() && sessionManager.isNumberVerified()
                && sessionManager.isProfileUpdated()) {
            ActivityLauncher.launchHomeScreen(this);
            // Returns before setContentView, so on this path the views, progress dialog and button
            // are never set up.
            return;
        }
        setContentView(R.layout.activity_verify_phone);
        etCountryCode = (EditText) findViewById(R.id.et_country_code);
        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        String code = sessionManager.getUserCountryCode();
        // Prefills the stored country code, or "60" when none is stored.
        etCountryCode.setText(code.isEmpty() ? "60" : code);
        etPhoneNumber.setText(sessionManager.getUserMobileNoWithoutCountryCode());
        // Prepares the dialog that login shows and both loginListener callbacks hide.
        initProgress("Loading...", true);
        // ScimboSmsVScreen reads the code from the incoming SMS; typing it works without this grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, SMS_PERMISSION_CODE);
        }
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Digits only (a typed "+" is dropped): the server refuses an msisdn that is not digits.
        String countryCode = etCountryCode.getText().toString().trim().replace("+", "");
        String number = etPhoneNumber.getText().toString().trim();
        // The country code must be 1 to 4 digits and the number 5 to 15 digits: "+44" becomes "44"
        // and passes, while "12-345" fails because of the dash.
        if (!countryCode.matches("\\d{1,4}") || !number.matches("\\d{5,15}")) {
            Toast.makeText(this, "Please enter a valid phone number", Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        SessionManager sessionManager = SessionManager.getInstance(this);
        // Stored before the request, so a failed login still keeps the number for the prefill next
        // time.
        sessionManager.setPhoneNumberOfCurrentUser(countryCode + number);
        sessionManager.setUserMobileNoWithoutCountryCode(number);
        sessionManager.setUserCountryCode(countryCode);

        String gcmId = MyFirebaseInstanceIDService.token;
        if (gcmId == null || gcmId.isEmpty()) {
            // Uses the cached static token first and asks getFCMToken only when it is missing or
            // empty.
            gcmId = MyFirebaseInstanceIDService.getFCMToken(this);
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is formatted in GMT, so it is the same whatever the device's time zone.
        sd.setTimeZone(TimeZone.getTimeZone("GMT"));
        HashMap<String, String> params = new HashMap<String, String>();
        // The msisdn is the country code and number joined with no separator, e.g. "44" and
        // "12345678" give "4412345678".
        params.put("msisdn", countryCode + number);
        params.put("DeviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("gcm_id", gcmId);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("Version", Build.VERSION.RELEASE);
        params.put("OS", "android");
        params.put("PhNumber", number);
        params.put("CountryCode", countryCode);
        params.put("DateTime", sd.format(new Date()));
        // Shown before the request starts; both loginListener callbacks hide it.
        showProgressDialog();
        new ServiceRequest(this).makeServiceRequest("https://chat.example/api/Login", Request.Method.POST, params, loginListener);
    }
}
