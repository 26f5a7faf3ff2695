/*
 * Drives BackUpRestoreScreen by filling its account field and frequency spinner and clicking its
 * buttons. It then runs the GDBackUpService the screen asks for and checks both the zip written
 * under Drive.getRootDir and the server's sc_drive_settings reply. The test subscribes to EventBus
 * itself: the connect event marks the socket ready, and each sc_drive_settings event is parsed
 * into driveReply. The main test backs up twice, wipes the database folder and restores through
 * the same screen. The other test covers the toasts for missing input, a running backup and a
 * missing backup file, and a reply addressed to another user.
 */
package com.chat.android.core.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.app.BackUpRestoreScreen;
import com.chat.android.app.HomeScreen;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.database.MessageDbController;
import com.chat.android.core.model.MessageItemChat;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.google.android.gms.drive.Drive;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

/** Backup from the backup/restore screen through GDBackUpService, the Drive stand-in and the server; restore. */
@RunWith(RobolectricTestRunner.class)
public class BackUpTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written on the EventBus delivery thread and read by the test thread, hence volatile; each
     * reply overwrites it, so after the loop it holds the second backup's reply.
     */
    private volatile JSONObject driveReply;
    /**
     * Set by the connect event; the test starts no backup before the socket is connected.
     */
    private volatile boolean connected;

    @Subscribe
    public void onEvent(ReceviceMessageEvent event) throws Exception {
        if ("connect".equals(event.getEventName())) connected = true;
        if ("sc_drive_settings".equals(event.getEventName())) driveReply = new JSONObject(event.getObjectsArray()[0].toString());
    }

    private BackUpRestoreScreen screen(String account, int frequency) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        BackUpRestoreScreen screen = Robolectric.buildActivity(BackUpRestoreScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_backup_account)).setText(account);
        ((Spinner) screen.findViewById(R.id.sp_backup_frequency)).setSelection(frequency);
        return screen;
    }

    @Test
    public void backUpNowUploadsTheChatDatabaseAndRestoreBringsItBack() throws Exception {
        String id = TestSupport.register("60" + TestSupport.newNumber());
        SessionManager.getInstance(app).setCurrentUserID(id);
        MessageItemChat message = new MessageItemChat();
        message.setMessageId(id + "-msg-1");
        message.setTextMessage("keep me");
        // Registered before the service is created so the connect event cannot be missed.
        EventBus.getDefault().register(this);
        ServiceController<MessageService> socket = Robolectric.buildService(MessageService.class).create();
        try {
            TestSupport.await("socket", 20, () -> connected);
            BackUpRestoreScreen screen = screen("aisha@gmail.com", 2);
            for (int run = 0; run < 2; run++) { // first on a fresh install, before any chat is stored
                // The message is stored only on the second pass, so the first pass shows a backup
                // works with no chat yet and the second puts the stored chat into the zip.
                if (run == 1) CoreController.getDBInstance(app).updateChatMessage(message, "single");
                screen.findViewById(R.id.btn_backup_now).performClick();
                assertEquals("Backup started", ShadowToast.getTextOfLatestToast());
                Intent start = shadowOf(app).getNextStartedService();
                // The screen only queues the start; the test creates the service from that intent
                // and delivers a single start command.
                ServiceController<GDBackUpService> backup = Robolectric.buildService(GDBackUpService.class, start).create().startCommand(0, 1);
                // The service stops itself only after the server's reply for this user, so
                // stopping marks the end of the upload round trip.
                TestSupport.await("server reply stops the backup", 20, () -> shadowOf(backup.get()).isStoppedBySelf());
                backup.destroy();
                // One zip per user, under a folder named by the user id, holding a single chat.db
                // entry.
                try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(Drive.getRootDir(app), id + "/Chat_db.zip")))) {
                    assertEquals("chat.db", zip.getNextEntry().getName());
                }
            }
            assertEquals(id, driveReply.getString("from"));
            assertEquals("0", driveReply.getString("err"));
            assertEquals(id + "/Chat_db.zip", driveReply.getString("FileName"));
            assertEquals("Weekly", driveReply.getString("BackUpDuration"));

            // the chats are lost, then restored from the backup
            CoreController.getDBInstance(app).close();
            for (File f : new File(app.getFilesDir(), MessageDbController.DB_FOLDER).listFiles()) f.delete();
            assertNull(CoreController.getDBInstance(app).getChatMessage(id + "-msg-1"));
            screen.findViewById(R.id.btn_restore).performClick();
            assertEquals("Chats restored", ShadowToast.getTextOfLatestToast());
            assertEquals("keep me", CoreController.getDBInstance(app).getChatMessage(id + "-msg-1").getTextMessage());
            // A successful restore goes on to HomeScreen.
            assertEquals(HomeScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            EventBus.getDefault().unregister(this);
            socket.destroy();
        }
    }

    @Test
    public void backUpNowNeedsAnAccountAndAFrequencyAndRestoreNeedsABackup() {
        // Any unregistered id will do here, since nothing in this test waits on the server.
        SessionManager.getInstance(app).setCurrentUserID("u-" + TestSupport.newNumber());
        BackUpRestoreScreen screen = screen("", 1);
        screen.findViewById(R.id.btn_backup_now).performClick();
        assertEquals("Please enter your Google account", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_backup_account)).setText("aisha@gmail.com");
        ((Spinner) screen.findViewById(R.id.sp_backup_frequency)).setSelection(0);
        screen.findViewById(R.id.btn_backup_now).performClick();
        assertEquals("Choose how often to back up", ShadowToast.getTextOfLatestToast());
        // Neither rejected click queued a service start.
        assertNull(shadowOf(app).getNextStartedService());

        // a reply for another user does not end this user's run
        ServiceController<GDBackUpService> backup = Robolectric.buildService(GDBackUpService.class).create();
        screen.findViewById(R.id.btn_backup_now).performClick();
        assertEquals("Backup already running", ShadowToast.getTextOfLatestToast());
        // The reply's "from" does not match the current user id, so the service must keep running.
        EventBus.getDefault().post(new ReceviceMessageEvent("sc_drive_settings", new Object[]{"{\"from\":\"someone-else\"}"}));
        assertFalse(shadowOf(backup.get()).isStoppedBySelf());
        backup.destroy();

        // Removing the backup in MessageFactory.DATABASE_PATH leaves restore nothing to read.
        new File(com.chat.android.core.message.MessageFactory.DATABASE_PATH, "Chat_db.zip").delete();
        screen.findViewById(R.id.btn_restore).performClick();
        assertEquals("No backup found", ShadowToast.getTextOfLatestToast());
        // A failed restore stays on this screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
