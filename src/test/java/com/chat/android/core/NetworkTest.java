package com.chat.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.chat.android.TestSupport;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.model.SendMessageEvent;
import com.chat.android.core.service.ServiceRequest;
import com.chat.android.core.service.VolleyMultipartRequest;
import com.chat.android.core.socket.MessageService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's network plumbing against the running stub server (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private final CopyOnWriteArrayList<ReceviceMessageEvent> received = new CopyOnWriteArrayList<>();
    private final Object[] result = new Object[1];

    @Subscribe
    public void onEvent(ReceviceMessageEvent event) {
        received.add(event);
    }

    @Test
    public void serviceRequestGetsTheServersAnswerOrTheErrorCode() throws Exception {
        ServiceRequest.ServiceListener listener = new ServiceRequest.ServiceListener() {
            @Override
            public void onCompleteListener(String response) {
                result[0] = response;
            }

            @Override
            public void onErrorListener(int errorCode) {
                result[0] = errorCode;
            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("msisdn", "60" + TestSupport.newNumber());
        new ServiceRequest(RuntimeEnvironment.getApplication()).makeServiceRequest("https://chat.example/api/Login", Request.Method.POST, params, listener);
        TestSupport.await("login reply", 20, () -> result[0] != null);
        JSONObject reply = new JSONObject((String) result[0]);
        assertEquals("0", reply.getString("errNum"));
        assertTrue(reply.getString("code").matches("\\d{4}"));

        result[0] = null;
        new ServiceRequest(RuntimeEnvironment.getApplication()).makeServiceRequest("https://chat-api.example/api/NoSuchCall", Request.Method.POST, params, listener);
        TestSupport.await("error reply", 20, () -> result[0] != null);
        assertEquals(404, result[0]);
    }

    @Test
    public void multipartRequestUploadsFieldsAndFiles() throws Exception {
        String msisdn = "60" + TestSupport.newNumber();
        final String id = TestSupport.register(msisdn);
        final byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://chat.example/api/updateuser",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        result[0] = response;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result[0] = error;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userId", id);
                params.put("State", "Selangor");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> data = new HashMap<>();
                data.put("IC_image", new DataPart("ic.jpg", image));
                return data;
            }
        };
        CoreController.getInstance().addToRequestQueue(request);
        TestSupport.await("multipart reply", 20, () -> result[0] != null);
        JSONObject reply = new JSONObject(new String(((NetworkResponse) result[0]).data, "UTF-8"));
        assertEquals("Selangor", reply.getString("State"));
        assertEquals(1, reply.getInt("user_active_status"));
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (InputStream in = new URL("https://images.example/" + reply.getString("IC_image")).openStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) stored.write(buf, 0, n);
        }
        assertArrayEquals(image, stored.toByteArray());
    }

    @Test
    public void postedEventReachesTheServerAndItsReplyComesBack() throws Exception {
        String msisdn = "60" + TestSupport.newNumber();
        String id = TestSupport.register(msisdn);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUserID(id);
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
        EventBus.getDefault().register(this);
        try {
            TestSupport.await("connect", 20, () -> has("connect"));
            SendMessageEvent event = new SendMessageEvent();
            event.setEventName("changeName");
            event.setMessageObject(new JSONObject().put("from", id).put("name", "Aisha Rahman"));
            EventBus.getDefault().post(event);
            TestSupport.await("changeName reply", 20, () -> has("changeName"));
            JSONObject reply = null;
            for (ReceviceMessageEvent e : received) {
                if (e.getEventName().equals("changeName")) reply = new JSONObject(e.getObjectsArray()[0].toString());
            }
            assertEquals("0", reply.getString("err"));
            assertEquals("Aisha Rahman", new String(Base64.decode(reply.getString("name"), Base64.DEFAULT), "UTF-8"));
            // the server stored it: a fresh getUserInfo carries the new name
            assertEquals("Aisha Rahman", TestSupport.post("https://chat.example/api/getUserInfo", "userId", id).getString("Name"));
        } finally {
            EventBus.getDefault().unregister(this);
            service.destroy();
        }
    }

    private boolean has(String eventName) {
        for (ReceviceMessageEvent e : received) {
            if (e.getEventName().equals(eventName)) return true;
        }
        return false;
    }
}
