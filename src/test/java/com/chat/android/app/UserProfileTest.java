/*
 * Robolectric tests drive the profile screen, the screens it opens and its picture menus against
 * the server at API. Most tests call signIn, which registers a fresh number, posts the first
 * profile and two images, and copies the server's reply into the shared SessionManager. Activities
 * are opened through open, so close can tear down every one after the test. Image picks are
 * simulated by writing real JPEG files where the launched intents point and feeding results back
 * through the shadow activity, crop step included. Anything asynchronous is awaited with waitFor,
 * which advances the paused main looper between checks.
 */
package com.chat.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.core.SessionManager;
import com.chat.android.core.socket.MessageService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The user profile and the screens it opens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * Base for form and multipart posts; stored files are fetched from a different host in served.
     */
    private static final String API = "https://chat.example/api/";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same instance the activities read, so values set here are what the screens show.
     */
    private final SessionManager session = SessionManager.getInstance(app);
    /**
     * Every controller made through open, plus one added by hand, so close can destroy it after
     * the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Stays null unless signIn(true) ran, hence the null check in close.
     */
    private ServiceController<MessageService> service;
    /**
     * Set only by signIn; tests that skip it pick their own user IDs such as "u1".
     */
    private String id;

    @After
    public void close() {
        // Pause, stop and destroy are called in lifecycle order on each controller, including one
        // that a test restarted and resumed.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /** A user whose first profile (fields, IC image, receipt) was submitted, in the session as sign-in leaves it. */
    private void signIn(boolean socket) throws Exception {
        // A new number on each call, so register always creates a fresh user rather than reusing
        // one.
        String msisdn = "60" + TestSupport.newNumber();
        id = TestSupport.register(msisdn);
        TestSupport.post(API + "updateuser", "userId", id, "Name", "Ana Lee", "DOB", "01/02/1990", "Email", "ana@example.com",
                "State", "Selangor", "Area", "Klang");
        // Only the second upload's reply is kept, since it is read for all the fields and both
        // image paths.
        multipart(id, "IC_image", jpeg(new File(app.getCacheDir(), "ic.jpg"), 30, 20));
        JSONObject u = multipart(id, "Payment_Receipt", jpeg(new File(app.getCacheDir(), "pay.jpg"), 20, 30));
        session.setCurrentUserID(id);
        session.setPhoneNumberOfCurrentUser(msisdn);
        session.setnameOfCurrentUser(u.getString("Name"));
        session.setcurrentUserstatus("Hey there");
        session.setKeyUserMailid(u.getString("Email"));
        session.setKeyUserDob(u.getString("DOB"));
        session.setKeyUserStat(u.getString("State"));
        session.setKey_userArea(u.getString("Area"));
        // The key named profile pic is filled with the IC image path; the avatar lives under
        // setUserProfilePic, which signIn never sets, so the avatar starts as the placeholder.
        session.setKeyProfilePic(u.getString("IC_image"));
        session.setKeyPaymentPic(u.getString("Payment_Receipt"));
        // Only tests that upload pictures or edit the name and status ask for the message service.
        if (socket) service = Robolectric.buildService(MessageService.class).create();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so views are ready on
        // return.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static JSONObject multipart(String userId, String field, File file) throws Exception {
        // nanoTime keeps the boundary different on each call.
        String b = "b" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(API + "updateuser").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            // A userId part, then the file part header; the blank line ends the headers, and the
            // raw JPEG bytes follow directly, with no Content-Type for the part.
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"userId\"\r\n\r\n" + userId + "\r\n--" + b
                    + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"a.jpg\"\r\n\r\n").getBytes("UTF-8"));
            out.write(Files.readAllBytes(file.toPath()));
            // The final boundary carries the trailing "--" that closes the body.
            out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        }
        // Reading the reply sends the request; a non-2xx status makes getInputStream throw, so a
        // refused upload fails the test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static File jpeg(File file, int w, int h) throws Exception {
        // mkdirs lets nested targets such as gallery/picked.jpg and the crop output path be
        // written.
        file.getParentFile().mkdirs();
        // Only the size matters; a fresh BufferedImage is written with its default pixels.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** HTTP status of a stored file on the server. */
    private static int served(String path) throws Exception {
        // The query is cut off, so "uploads/users/u1.jpg?id=5" fetches "uploads/users/u1.jpg";
        // getResponseCode returns 404 instead of throwing.
        return ((HttpURLConnection) new URL("https://server.example/" + path.split("\\?")[0]).openConnection()).getResponseCode();
    }

    /** Waits with the (paused) clock moving, as Picasso's batching and the view frames need it. */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        TestSupport.await(what, 40, () -> {
            // Each poll moves the main looper 50 ms before the condition is checked.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Drawable shown(Activity a, int id) {
        return ((ImageView) a.findViewById(id)).getDrawable();
    }

    private static boolean fromServer(Activity a, int id) {
        // The drawable's class is matched by its simple name, not by type.
        return shown(a, id) != null && "PicassoDrawable".equals(shown(a, id).getClass().getSimpleName());
    }

    private static boolean placeholder(Activity a, int id) {
        // The shadow records which resource the drawable was built from, so only the default frame
        // counts.
        return shown(a, id) != null && shadowOf(shown(a, id)).getCreatedFromResId() == R.mipmap.chat_attachment_profile_default_image_frame;
    }

    private static String error(Activity a, int id) {
        // String.valueOf turns a missing error into the text "null", which
        // detailsAreCheckedInOrder asserts.
        return String.valueOf(((TextView) a.findViewById(id)).getError());
    }

    /** Picks a row of the state or area list. */
    private static void pick(Activity a, int layoutId, int position) {
        // Clicking the layout opens a dialog holding cat_list; the row is clicked with no view.
        a.findViewById(layoutId).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.cat_list)).performItemClick(null, position, position);
    }

    private static ListView dialogList() {
        // Idling first lets the dialog from the preceding click be created before it is looked up.
        idleMainLooper();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void clickRow(int position) {
        ListView list = dialogList();
        // Unlike pick, a real row view from the adapter is passed to the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleMainLooper();
    }

    /** Camera or gallery result with a real image file, then the crop result as android-crop returns it. */
    private static void pickImage(Activity a, int viewId, boolean camera) throws Exception {
        a.findViewById(viewId).performClick();
        // Menu rows, as the tests use them: 0 camera, 1 gallery, 2 remove (offered only for a
        // stored picture).
        clickRow(camera ? 0 : 1);
        ShadowActivity sa = shadowOf(a);
        Intent request = sa.getNextStartedActivityForResult().intent;
        if (camera) {
            // The camera result carries no data; the image is written at the EXTRA_OUTPUT path the
            // activity chose.
            jpeg(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 48);
            sa.receiveResult(request, Activity.RESULT_OK, null);
        } else {
            File picked = jpeg(new File(a.getCacheDir(), "gallery/picked.jpg"), 64, 48);
            // A gallery pick returns a file Uri as the result data.
            sa.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        Intent crop = sa.getNextStartedActivityForResult().intent;
        // Both sources must lead to the crop activity before anything is uploaded.
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(out.getPath()), 48, 48);
        // The crop result hands back the same output Uri in its extras, with a 48x48 file written
        // there.
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
    }

    private static void pickDate(Activity a, int year, int month, int day) {
        a.findViewById(R.id.date_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in Calendar.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    @Test
    public void profileShowsTheSessionAndTheServersPictures() throws Exception {
        signIn(false);
        // HomeScreen opens with a null intent; its profile button's started intent opens the
        // profile.
        HomeScreen home = open(HomeScreen.class, null);
        home.findViewById(R.id.btn_profile).performClick();
        UserProfile p = open(UserProfile.class, shadowOf(home).getNextStartedActivity());
        assertEquals("Ana Lee", text(p, R.id.username2));
        assertEquals("Hey there", text(p, R.id.statustextview2));
        assertEquals(session.getPhoneNumberOfCurrentUser(), text(p, R.id.contactnumber));
        assertEquals("ana@example.com", text(p, R.id.mail_id));
        assertEquals("01/02/1990", text(p, R.id.dob));
        assertEquals("Selangor", text(p, R.id.state));
        assertEquals("Klang", text(p, R.id.area));
        // IC and receipt come from the server, while the avatar is still the placeholder since
        // signIn set none.
        waitFor("pictures", () -> fromServer(p, R.id.ic_imge) && fromServer(p, R.id.pay_imge) && placeholder(p, R.id.userprofile1));
    }

    @Test
    public void changeAndRemoveTheProfilePicture() throws Exception {
        signIn(true);
        // Camera and storage permissions are granted before opening;
        // pictureMenuFollowsTheStoredPicture shows the camera row without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserProfile p = open(UserProfile.class, null);
        pickImage(p, R.id.ibProfilePic, true);
        waitFor("changed", () -> "Profile Image Successfully Changed".equals(ShadowToast.getTextOfLatestToast()));
        // A changed avatar is stored as "uploads/users/<id>.jpg?id=" plus a suffix, and the file
        // is then served.
        assertTrue(session.getUserProfilePic().startsWith("uploads/users/" + id + ".jpg?id="));
        assertTrue(fromServer(p, R.id.userprofile1));
        assertEquals(200, served(session.getUserProfilePic()));

        p.findViewById(R.id.ibProfilePic).performClick();
        // Row 2 removes it: the stored value keeps only its query part and the server file is
        // gone.
        clickRow(2);
        waitFor("removed", () -> session.getUserProfilePic().startsWith("?id=") && placeholder(p, R.id.userprofile1));
        assertEquals(404, served("uploads/users/" + id + ".jpg"));
    }

    @Test
    public void replaceTheIcAndThePaymentImage() throws Exception {
        signIn(true);
        UserProfile p = open(UserProfile.class, null);
        // Snapshots let each later step prove that only its own slot changed.
        String ic = session.getKeyProfilePic(), pay = session.getKeyPaymentPic();
        pickImage(p, R.id.ic_imge, false);
        waitFor("IC replaced", () -> !session.getKeyProfilePic().equals(ic));
        assertEquals(pay, session.getKeyPaymentPic());
        assertEquals(200, served(session.getKeyProfilePic()));
        String newIc = session.getKeyProfilePic();
        // after the IC change a new profile picture still goes to the profile picture, not to the IC slot
        pickImage(p, R.id.ibProfilePic, false);
        waitFor("picture changed", () -> session.getUserProfilePic().startsWith("uploads/users/" + id + ".jpg"));
        // Uploading an avatar leaves the IC path as the IC replacement left it.
        assertEquals(newIc, session.getKeyProfilePic());
        pickImage(p, R.id.pay_imge, true);
        waitFor("receipt replaced", () -> !session.getKeyPaymentPic().equals(pay));
        assertEquals(newIc, session.getKeyProfilePic());
    }

    @Test
    public void editTheDetailsAndSeeThemOnReturn() throws Exception {
        signIn(false);
        // Built by hand rather than through open, so it can be stopped while the edit screen is on
        // top and restarted later.
        ActivityController<UserProfile> pc = Robolectric.buildActivity(UserProfile.class).setup();
        opened.add(pc);
        pc.get().findViewById(R.id.editMail).performClick();
        pc.pause().stop();
        UpdateProfileDetails u = open(UpdateProfileDetails.class, shadowOf(pc.get()).getNextStartedActivity());
        assertEquals("ana@example.com", text(u, R.id.email_edittext));
        // State row 1 sets the state to Johor and fills the area with "North" by itself; area row
        // 2 then gives "East".
        pick(u, R.id.state_layout, 1);
        assertEquals("North", text(u, R.id.area_edittext));
        pick(u, R.id.area_layout, 2);
        // Month index 4 with day 5 of 1991 comes back as "05/05/1991".
        pickDate(u, 1991, 4, 5);
        ((EditText) u.findViewById(R.id.email_edittext)).setText("ana.lee@example.com");
        u.findViewById(R.id.btn_update_profile).performClick();
        // The edit screen finishes only after the server accepts the update.
        waitFor("closed", u::isFinishing);
        assertEquals("Profile details updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Johor/East/05/05/1991/ana.lee@example.com", session.getKeyUserState() + "/" + session.getKey_userArea()
                + "/" + session.getKeyUserDob() + "/" + session.getKeyUserMailid());
        // The new values show only after restart and resume, so the profile rereads the session on
        // return.
        pc.restart().resume();
        UserProfile p = pc.get();
        assertEquals("Johor/East/05/05/1991/ana.lee@example.com", text(p, R.id.state) + "/" + text(p, R.id.area)
                + "/" + text(p, R.id.dob) + "/" + text(p, R.id.mail_id));
    }

    @Test
    public void changeTheNameAndTheAboutTextAndZoomThePicture() throws Exception {
        signIn(true);
        TestSupport.uploadAvatar(id, Files.readAllBytes(jpeg(new File(app.getCacheDir(), "me.jpg"), 40, 40).toPath()));
        // Points the session at the uploaded avatar so the zoom test has a stored picture to open.
        session.setUserProfilePic("uploads/users/" + id + ".jpg?id=1");
        UserProfile p = open(UserProfile.class, null);
        p.findViewById(R.id.editStatus).performClick();
        ShadowActivity.IntentForResult nameRequest = shadowOf(p).getNextStartedActivityForResult();
        ChangeNameScreen c = open(ChangeNameScreen.class, nameRequest.intent);
        EditText name = c.findViewById(R.id.et_name);
        assertEquals("Ana Lee", name.getText().toString());
        // Whitespace alone counts as an empty name.
        name.setText(" ");
        c.findViewById(R.id.btn_save).performClick();
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        name.setText("Ana Tan");
        c.findViewById(R.id.btn_save).performClick();
        assertTrue(c.isFinishing());
        // Results between separately built controllers are not delivered, so the name screen's
        // result is forwarded by hand.
        shadowOf(p).receiveResult(nameRequest.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("Ana Tan", text(p, R.id.username2));

        p.findViewById(R.id.statustextview2).performClick();
        // Status opens with a plain start, not for a result; its label changes later, hence
        // waitFor.
        Status s = open(Status.class, shadowOf(p).getNextStartedActivity());
        EditText about = s.findViewById(R.id.et_status);
        assertEquals("Hey there", about.getText().toString());
        about.setText("At work");
        s.findViewById(R.id.btn_save).performClick();
        assertTrue(s.isFinishing());
        waitFor("about label", () -> "At work".equals(text(p, R.id.statustextview2)));
        // The new name also reached the server, not just the label.
        assertEquals("Ana Tan", TestSupport.post(API + "getUserInfo", "userId", id).getString("Name"));

        p.findViewById(R.id.userprofile1).performClick();
        Intent zoom = shadowOf(p).getNextStartedActivity();
        // The zoom screen gets the stored path, query included.
        assertEquals(session.getUserProfilePic(), zoom.getStringExtra("ProfilePath"));
        ImageZoom z = open(ImageZoom.class, zoom);
        waitFor("zoomed picture", () -> fromServer(z, R.id.iv_zoom));
    }

    /** Remove is offered, and the picture opens, only for a stored picture; the camera needs its permissions. */
    @Test
    public void pictureMenuFollowsTheStoredPicture() throws Exception {
        // No signIn: a user ID alone is enough to build the menus.
        session.setCurrentUserID("u1");
        UserProfile p = open(UserProfile.class, null);
        // Empty, query-only (the form left by a removal) and a real path; only the real path adds
        // the remove row (3 rows) and opens the zoom.
        String[] stored = {"", "?id=5", "uploads/users/u1.jpg?id=5"};
        for (int i = 0; i < stored.length; i++) {
            session.setUserProfilePic(stored[i]);
            p.findViewById(R.id.ibProfilePic).performClick();
            assertEquals(stored[i], i == 2 ? 3 : 2, dialogList().getCount());
            // Dismissed so the next click's dialog is the latest one.
            ShadowDialog.getLatestDialog().dismiss();
            p.findViewById(R.id.userprofile1).performClick();
            Intent zoom = shadowOf(p).getNextStartedActivity();
            // getNextStartedActivity is null when the click started nothing.
            assertEquals(stored[i], i == 2, zoom != null);
        }
        p.findViewById(R.id.ibProfilePic).performClick();
        clickRow(0);
        ShadowActivity.IntentForResult asked = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(10, asked.requestCode);
        // With no permissions granted here, the camera row starts request 10 with an intent that
        // is not the capture action.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
    }

    /** Offline, a picked picture is not cropped and the picture is not removed. */
    @Test
    public void offlineNeitherCropsNorRemoves() throws Exception {
        session.setCurrentUserID("u2");
        session.setUserProfilePic("uploads/users/u2.jpg?id=5");
        UserProfile p = open(UserProfile.class, null);
        // Going offline after the screen is open, so only the actions are affected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        p.findViewById(R.id.ic_imge).performClick();
        clickRow(1);
        Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
        File picked = jpeg(new File(p.getCacheDir(), "offline.jpg"), 8, 8);
        shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // No crop activity is started for the gallery result.
        assertNull(shadowOf(p).getNextStartedActivityForResult());
        assertEquals("Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion cannot pass on the earlier toast.
        ShadowToast.reset();
        p.findViewById(R.id.ibProfilePic).performClick();
        clickRow(2);
        assertEquals("Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        // The stored picture is left as it was.
        assertEquals("uploads/users/u2.jpg?id=5", session.getUserProfilePic());
    }

    /** No network first, then date, mail empty, mail valid, state, area; the date must be 18+; a refused post keeps the screen. */
    @Test
    public void detailsAreCheckedInOrder() throws Exception {
        // An unregistered user, so the final post is refused by the server.
        session.setCurrentUserID("nobody");
        UpdateProfileDetails u = open(UpdateProfileDetails.class, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore connectivity after the offline check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        u.findViewById(R.id.btn_update_profile).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Offline, no field error is set: the network check comes before validation.
        assertEquals("null", error(u, R.id.date_of_br_edittext));
        shadowOf(cm).setActiveNetworkInfo(online);

        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -10);
        pickDate(u, young.get(Calendar.YEAR), 0, 1);
        assertEquals("You must be at least 18 years old", error(u, R.id.date_of_br_edittext));
        // An under-18 date is refused at pick time and the field is left empty.
        assertEquals("", text(u, R.id.date_of_br_edittext));
        String[] errors = {"Please select the date", "Please enter the email", "Please enter the valid email", "Please select the state"};
        int[] fields = {R.id.date_of_br_edittext, R.id.email_edittext, R.id.email_edittext, R.id.state_edittext};
        // Each click shows the next error and is then cleared: i=0 picks a date, i=1 enters "ana@"
        // (invalid), i=2 a valid mail, i=3 shows the state error.
        for (int i = 0; i < errors.length; i++) {
            u.findViewById(R.id.btn_update_profile).performClick();
            assertEquals(errors[i], error(u, fields[i]));
            if (i == 0) pickDate(u, 1990, 0, 1);
            if (i > 0) ((EditText) u.findViewById(R.id.email_edittext)).setText(i == 1 ? "ana@" : "ana@example.com");
        }
        // Picking a state also fills the area, so validation passes and the post goes out.
        pick(u, R.id.state_layout, 0);
        u.findViewById(R.id.btn_update_profile).performClick();
        waitFor("server error", () -> "Server error, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // A refused post shows the error toast and keeps the screen open.
        assertFalse(u.isFinishing());

        session.setKeyUserDob("01/01/1990");
        session.setKeyUserMailid("ana@example.com");
        session.setKeyUserStat("Johor");
        // A new screen prefilled from a session with a state but no area stops at the area check.
        UpdateProfileDetails v = open(UpdateProfileDetails.class, null);
        v.findViewById(R.id.btn_update_profile).performClick();
        assertEquals("Please select the area", error(v, R.id.area_edittext));
    }
}
