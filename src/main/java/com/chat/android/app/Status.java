/*
 * Lets the user edit the profile "about" text, prefilled from the session. On save it posts a
 * "changeProfileStatus" event with the user id and the trimmed text on EventBus, stores the text
 * locally and closes.
 */
package com.chat.android.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.chat.android.R;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.SendMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Edits the user's "about" text (not the Stories feature): sends "changeProfileStatus" over the
 * socket and keeps the text in the session and in prefs "global_settings"/"Status".
 */
public class Status extends CoreActivity {

    private static final String TAG = "Status";
    private EditText etStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_text);
        etStatus = (EditText) findViewById(R.id.et_status);
        String current = SessionManager.getInstance(this).getcurrentUserstatus();
        etStatus.setText(current);
        // Puts the cursor after the prefilled text.
        etStatus.setSelection(etStatus.getText().length());
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStatus();
            }
        });
    }

    private void saveStatus() {
        // An empty text is accepted and sent, which clears the status.
        String status = etStatus.getText().toString().trim();
        SessionManager sessionManager = SessionManager.getInstance(this);
        try {
            JSONObject obj = new JSONObject();
            obj.put("from", sessionManager.getCurrentUserID());
            obj.put("status", status);
            SendMessageEvent event = new SendMessageEvent();
            event.setEventName("changeProfileStatus");
            event.setMessageObject(obj);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            // A JSON failure is only logged; the local save and finish still happen.
            Log.e(TAG, "saveStatus: ", e);
        }
        sessionManager.setcurrentUserstatus(status);
        // This is the same "global_settings" key that VerifyPhoneScreen fills with the status from
        // the login response.
        getSharedPreferences("global_settings", MODE_PRIVATE).edit().putString("Status", status).apply();
        hideKeyboard();
        finish();
    }
}
