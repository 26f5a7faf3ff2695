/*
 * Lets the user set the Drive account and backup frequency that GDBackUpService reads from the
 * session, start a backup by hand, or restore chats from the backup zip, and then moves on to the
 * home screen. Every way out of the screen (Back up now, a successful restore, Next) first saves
 * the on-screen fields to SessionManager, so the service always reads what the user last saw.
 * Restore closes the open database before overwriting its files. It reports success only if the
 * whole zip unpacked without an exception.
 */
package com.chat.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.chat.android.R;
import com.chat.android.core.ActivityLauncher;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.database.MessageDbController;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.socket.GDBackUpService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Backup settings read by GDBackUpService (Drive account, frequency, network), a manual backup,
 * and a restore that unpacks the backup zip back into the chat database folder.
 */
public class BackUpRestoreScreen extends CoreActivity {

    private static final String TAG = "BackUpRestoreScreen";
    /**
     * GDBackUpService backs up only for a frequency other than "Never" and "Only when I tap backup", so
     * the latter, which "Back up now" could never honour, is not offered.
     */
    private static final String[] DURATIONS = {"Never", "Daily", "Weekly", "Monthly"};
    private EditText etAccount;
    private Spinner spDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);
        SessionManager sessionManager = SessionManager.getInstance(this);
        etAccount = (EditText) findViewById(R.id.et_backup_account);
        spDuration = (Spinner) findViewById(R.id.sp_backup_frequency);
        // The adapter is built straight from DURATIONS, so spinner position i always means
        // DURATIONS[i]; saveSettings and the "Never" check in Back up now both depend on that
        // mapping.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, DURATIONS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDuration.setAdapter(adapter);
        etAccount.setText(sessionManager.getBackMailAccount());
        // Any stored duration that is not one of DURATIONS gives indexOf -1, and the spinner then
        // falls back to position 0, "Never".
        int index = Arrays.asList(DURATIONS).indexOf(sessionManager.getBackUpDuration());
        spDuration.setSelection(index < 0 ? 0 : index);

        findViewById(R.id.btn_backup_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are saved before any check, so even a refused tap keeps the typed
                // account and the chosen frequency in the session.
                saveSettings();
                // isServiceStarted is a static flag on the service, so a second tap while a backup
                // runs never calls startService again.
                if (GDBackUpService.isServiceStarted) {
                    Toast.makeText(BackUpRestoreScreen.this, "Backup already running", Toast.LENGTH_SHORT).show();
                } else if (etAccount.getText().toString().trim().isEmpty()) {
                    Toast.makeText(BackUpRestoreScreen.this, "Please enter your Google account", Toast.LENGTH_SHORT).show();
                } else if (spDuration.getSelectedItemPosition() == 0) {
                    // With "Never" the service would never back up nor stop, blocking every later backup.
                    Toast.makeText(BackUpRestoreScreen.this, "Choose how often to back up", Toast.LENGTH_SHORT).show();
                } else {
                    // Only reached with a non-blank account and a frequency other than "Never".
                    startService(new Intent(BackUpRestoreScreen.this, GDBackUpService.class));
                    Toast.makeText(BackUpRestoreScreen.this, "Backup started", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.btn_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean restored = restore();
                Toast.makeText(BackUpRestoreScreen.this, restored ? "Chats restored" : "No backup found",
                        Toast.LENGTH_SHORT).show();
                if (restored) {
                    goHome();
                }
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
    }

    private void saveSettings() {
        SessionManager sessionManager = SessionManager.getInstance(this);
        sessionManager.setBackMailAccount(etAccount.getText().toString().trim());
        // The selected position indexes DURATIONS directly, so the stored text is exactly one of
        // the four labels.
        sessionManager.setBackUpDuration(DURATIONS[spDuration.getSelectedItemPosition()]);
        // The network is always stored as "Wi-Fi"; this screen offers no other choice.
        sessionManager.setBackUpOver("Wi-Fi");
    }

    /** Unpacks the zip GDBackUpService writes (top-level files by bare name) into Chat.cblite2. */
    private boolean restore() {
        // The name joins the app name with "_db.zip"; with an app name of "Chat" the file is
        // DATABASE_PATH + "/Chat_db.zip".
        File zip = new File(MessageFactory.DATABASE_PATH + "/" + getString(R.string.app_name) + "_db.zip");
        // No zip means nothing is touched: the database stays open and the button shows "No backup
        // found".
        if (!zip.exists()) {
            return false;
        }
        // The open chat database is closed first; its next use reopens the restored file.
        CoreController.getDBInstance(this).close();
        File dbDir = new File(getFilesDir(), MessageDbController.DB_FOLDER);
        // Creates the folder on a fresh install; when it already exists this does nothing.
        dbDir.mkdirs();
        // Entries are streamed through this 1 KB buffer, so an entry's size is never limited by
        // memory.
        byte[] buffer = new byte[1024];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            // getNextEntry moves the stream to the next entry's data, and read returns -1 at that
            // entry's end, so the inner loop copies exactly one entry per pass.
            while ((entry = in.getNextEntry()) != null) {
                // Bare name only, so an entry can never write outside the database folder.
                try (FileOutputStream out = new FileOutputStream(new File(dbDir, new File(entry.getName()).getName()))) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            // True once every entry has been written; a zip with no entries also returns true.
            return true;
        } catch (Exception e) {
            // Any failure returns false, so the user sees "No backup found" and stays here;
            // entries written before the failure remain in the folder.
            Log.e(TAG, "restore: ", e);
            return false;
        }
    }

    private void goHome() {
        // Leaving through Next or after a restore also keeps the chosen account and frequency.
        saveSettings();
        // Records in the session that the backup/restore step is done before the home screen
        // opens.
        SessionManager.getInstance(this).IsBackupRestored(true);
        ActivityLauncher.launchHomeScreen(this);
    }
}
