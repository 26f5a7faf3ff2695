/*
 * Builds the home screen: a toolbar titled "Status", a profile button that opens UserProfile, and
 * StatusHomeFragment in the container. It also starts MessageService each time it is created.
 * READ_CONTACTS is requested at most once, remembered by a flag in this activity's private
 * preferences, and MessageService is started again when that permission is granted. Status
 * permission results open StatusAddActivity only when both camera and storage access are held.
 */
package com.chat.android.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.chat.android.R;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.socket.MessageService;
import com.chat.android.status.view.StatusHomeFragment;
import com.chat.android.status.view.activity.StatusAddActivity;

/**
 * Home: hosts the status tab, starts MessageService (socket bridge) and is the way into
 * UserProfile. StatusHomeFragment asks CAMERA + WRITE through this activity (request code 10).
 */
public class HomeScreen extends CoreActivity {

    private static final String TAG = "HomeScreen";
    /**
     * onRequestPermissionsResult uses this to recognise the result of the status request that
     * StatusHomeFragment makes through this activity.
     */
    private static final int STATUS_RUNTIME_PERMISSION_CODE = 10;
    /**
     * A separate code keeps the contacts result apart from the status request.
     */
    private static final int CONTACTS_PERMISSION_CODE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Status");
        // A button in the toolbar, not a menu item: StatusHomeFragment clears the menu.
        findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, UserProfile.class));
            }
        });
        // Only on first creation; after a rotation the fragment manager restores the existing
        // fragment, and replacing it again would lose that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.home_container, new StatusHomeFragment()).commit();
        }
        // Called on every create; for a service that is already running, Android delivers another
        // onStartCommand instead of creating a second instance.
        startService(new Intent(this, MessageService.class));
        // Asked once: MessageService matches the device contacts with the server's users.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE).getBoolean("contactsAsked", false)) {
            // The flag is written before the request, so a denial or a dismissed dialog also
            // counts as asked and the prompt never returns.
            getPreferences(MODE_PRIVATE).edit().putBoolean("contactsAsked", true).apply();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STATUS_RUNTIME_PERMISSION_CODE) {
            // Checks both permissions again instead of reading grantResults, so StatusAddActivity
            // opens only when both are held, whichever of them the dialog just asked for.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, StatusAddActivity.class));
            }
        } else if (requestCode == CONTACTS_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "onRequestPermissionsResult: contacts granted, resyncing");
            // MessageService syncs contacts when it connects; restarting it picks up the grant.
            startService(new Intent(this, MessageService.class));
        }
    }
}
