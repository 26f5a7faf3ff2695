/*
 * Lets the user edit the display name passed in the "name" string extra. On save it posts a
 * "changeName" SendMessageEvent carrying the user id and the trimmed name on EventBus, stores the
 * name in the session and closes with RESULT_OK.
 */
package com.chat.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.chat.android.R;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.SendMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Edits the display name: sends "changeName" over the socket, keeps the name in the session and
 * tells UserProfile through the boolean extra "name".
 */
public class ChangeNameScreen extends CoreActivity {

    private static final String TAG = "ChangeNameScreen";
    private EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        etName = (EditText) findViewById(R.id.et_name);
        etName.setText(getIntent().getStringExtra("name"));
        // Puts the cursor after the prefilled name.
        etName.setSelection(etName.getText().length());
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
    }

    private void saveName() {
        String name = etName.getText().toString().trim();
        // Blank or whitespace-only input stops here: nothing is posted or saved and the screen
        // stays open.
        if (name.isEmpty()) {
            Toast.makeText(this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
            return;
        }
        SessionManager sessionManager = SessionManager.getInstance(this);
        try {
            JSONObject obj = new JSONObject();
            obj.put("from", sessionManager.getCurrentUserID());
            obj.put("name", name);
            SendMessageEvent event = new SendMessageEvent();
            event.setEventName("changeName");
            event.setMessageObject(obj);
            // Only posts to EventBus; sending over the socket is left to whichever subscriber
            // handles SendMessageEvent.
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            // A JSON failure is only logged; the name is still saved locally and the screen still
            // closes with RESULT_OK.
            Log.e(TAG, "saveName: ", e);
        }
        sessionManager.setnameOfCurrentUser(name);
        hideKeyboard();
        setResult(RESULT_OK, new Intent().putExtra("name", true));
        finish();
    }
}
