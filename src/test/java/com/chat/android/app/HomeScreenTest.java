/*
 * Signs in through the status test helpers, starts the home screen with contacts access and starts
 * MessageService with an event recorder, then checks three things in order. First, the status
 * fragment fills the home container. Second, a send event posted on the EventBus goes out over the
 * socket and comes back as a ReplyMessage event. Third, the add-status and profile buttons start
 * the expected activities. The finally block destroys the service, the recorder and the activity
 * even when an assertion fails.
 */
package com.chat.android.app;

import android.Manifest;
import android.content.pm.PackageManager;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.core.model.SendMessageEvent;
import com.chat.android.core.socket.MessageService;
import com.chat.android.status.StatusTestSupport;
import com.chat.android.status.view.StatusHomeFragment;
import com.chat.android.status.view.activity.StatusAddActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** The status tab; MessageService joins my room and bridges both ways; add status after the permissions; profile. */
    @Test
    public void homeStartsTheSocketAndOpensStatusAddAndProfile() throws Exception {
        String me = StatusTestSupport.signIn();
        // Granted before the activity is built, so the permission is already in place during its
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        StatusTestSupport.Events events = new StatusTestSupport.Events();
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        ServiceController<MessageService> service = StatusTestSupport.startService(events);
        try {
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof StatusHomeFragment);
            // A message to myself comes back only to my room, which create_user joined.
            SendMessageEvent send = new SendMessageEvent();
            send.setEventName("ReplyMessage");
            send.setMessageObject(new JSONObject().put("from", me).put("to", me).put("type", "0").put("payload", "hello me"));
            EventBus.getDefault().post(send);
            // Polls for up to 20 seconds, draining the main looper, until the recorder has seen a
            // ReplyMessage.
            TestSupport.await("my message back", 20, () -> events.last("ReplyMessage") != null);
            assertEquals("hello me", events.last("ReplyMessage").getString("payload"));

            home.findViewById(R.id.fab_add_status).performClick();  // camera + storage are asked first (request 10)
            ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
            assertEquals(10, request.requestCode);
            // Robolectric records the permission request as a started activity with this action.
            // It must be consumed here before the next started activity can be read.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grants are applied to the application first, then the callback receives three
            // results of 0, which is PackageManager.PERMISSION_GRANTED.
            home.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{0, 0, 0});
            assertEquals(StatusAddActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

            home.findViewById(R.id.btn_profile).performClick();
            assertEquals(UserProfile.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        } finally {
            service.destroy();
            events.close();
            // Drives the activity through the rest of its lifecycle so nothing it registered
            // outlives the test.
            controller.pause().stop().destroy();
        }
    }
}
