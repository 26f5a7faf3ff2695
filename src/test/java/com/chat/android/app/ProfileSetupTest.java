/*
 * Drives the profile setup screen against the test server. Each test registers a fresh number,
 * stores the returned id as the current user and builds the screen. It then plays the user's part
 * through clicks, dialog rows, simulated camera, gallery and crop results, and date picks.
 * Assertions read the screen's views, toasts and dialogs through Robolectric shadows, and read the
 * server's record back through getUserInfo or direct downloads. Server replies arrive off the main
 * thread, so each step that depends on the network polls with TestSupport.await, which also drains
 * the main looper.
 */
package com.chat.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.core.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Profile setup on first sign-in: ScimboProfileInfoScreen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {
    private static final String API = "https://chat.example/api/";
    /**
     * Compared character for character with the alert's subtitle, so any change to that text
     * breaks every wait on it.
     */
    private static final String WAITING = "Please wait for an while before the admin approves your account";
    /**
     * Granting all four before the screen opens means it has nothing to request on open;
     * permissionRequestsAndDenials covers the case where some are missing.
     */
    private static final String[] ALL = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Opens the screen for the given server user id, the way the SMS screen leaves it in the session. */
    private static ScimboProfileInfoScreen open(String userId) {
        // Set before the activity is built because the screen reads the current user during setup.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUserID(userId);
        return Robolectric.buildActivity(ScimboProfileInfoScreen.class).setup().get();
    }

    /** Opens the screen with the permissions already allowed. */
    private static ScimboProfileInfoScreen openAllowed(String userId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        return open(userId);
    }

    /** The text of the waiting alert when it is the latest dialog shown, else null. */
    private static String waitingAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown yet, when the latest one is dismissed, or when it has no
        // subtitle view.
        TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.subtitle);
        return t == null ? null : t.getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Bitmap shown(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        // Null when the image view has no drawable or a non-bitmap one.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    /** Clicks a row of the list in the latest dialog (state/area picker or the camera/gallery chooser). */
    private static void clickRow(int listId, int position) {
        // Idles first so the dialog opened by the preceding click is shown and counts as the
        // latest. A list id of 0 means the AlertDialog's own list; any other id is a ListView
        // inside a custom dialog layout.
        idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = listId == 0 ? ((AlertDialog) d).getListView() : (ListView) d.findViewById(listId);
        // Builds the row view from the adapter and passes the position as both position and id,
        // which fires the item-click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleMainLooper();
    }

    /** A real JPEG file (w x h) written by the host, as a camera or gallery would leave it. */
    private static File jpeg(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        // An all-black RGB image encoded by ImageIO, so the screen decodes a real JPEG of the
        // requested size.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Camera (or gallery) result, then the crop result as android-crop returns it; returns the cropped file. */
    private static File pickImage(ScimboProfileInfoScreen a, int viewId, boolean camera) throws Exception {
        a.findViewById(viewId).performClick();
        // Row 0 of the chooser is the camera and row 1 the gallery.
        clickRow(0, camera ? 0 : 1);
        ShadowActivity sa = shadowOf(a);
        Intent request = sa.getNextStartedActivityForResult().intent;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            // A camera result carries no data, so the JPEG is written at the EXTRA_OUTPUT path the
            // screen chose, before the result is delivered.
            jpeg(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 48);
            sa.receiveResult(request, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_PICK, request.getAction());
            File picked = jpeg(new File(a.getCacheDir(), "gallery/picked.jpg"), 64, 48);
            // A gallery result carries the picked file's URI as its data instead.
            sa.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        Intent crop = sa.getNextStartedActivityForResult().intent;
        // Both paths must lead next to the crop activity.
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 48 by 48 square is written at the crop output path as the cropped image the screen
        // will read.
        File cropped = jpeg(new File(out.getPath()), 48, 48);
        // The crop result returns the output URI in EXTRA_OUTPUT. The cropped file is returned so
        // a test can compare uploaded bytes with it.
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        return cropped;
    }

    /** Sets the birth date through the date picker of the screen. */
    private static void pickDate(ScimboProfileInfoScreen a, int year, int month, int day) {
        a.findViewById(R.id.date_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in Calendar, e.g. Calendar.MARCH with day 5 of 2000 shows as
        // 05/03/2000. Idling after the positive click lets the date listener's UI work run.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private static byte[] download(String path) throws Exception {
        try (InputStream in = new URL("https://chat.example/" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void serverStatusDecidesOnOpen() throws Exception {
        // A newly registered user has no profile: once the loading dialog closes, the screen must
        // stay open with no waiting alert and no next activity.
        String fresh = TestSupport.register(TestSupport.newNumber());
        ScimboProfileInfoScreen a = openAllowed(fresh);
        // The latest dialog no longer showing is taken as the getUserInfo request having finished.
        TestSupport.await("getUserInfo", 20, () -> !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertNull(waitingAlert());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        String waiting = TestSupport.register(TestSupport.newNumber());
        // A user that has a name but is not approved gets the waiting alert, and its enterchat
        // button finishes the screen.
        TestSupport.post(API + "updateuser", "userId", waiting, "Name", "Wait");
        a = openAllowed(waiting);
        TestSupport.await("waiting alert", 20, () -> WAITING.equals(waitingAlert()));
        ShadowDialog.getLatestDialog().findViewById(R.id.enterchat).performClick();
        assertTrue(a.isFinishing());

        String msisdn = TestSupport.newNumber();
        String approved = TestSupport.register(msisdn);
        // A complete and approved profile goes straight to HomeScreen, and the server's fields are
        // copied into the session.
        TestSupport.post(API + "updateuser", "userId", approved, "Name", "Aminah", "DOB", "01/02/1990",
                "Email", "a@b.my", "State", "Johor", "Area", "North");
        TestSupport.approve(msisdn);
        a = openAllowed(approved);
        ShadowActivity sa = shadowOf(a);
        // peek leaves the intent queued so getNextStartedActivity can still read it below.
        TestSupport.await("home", 20, () -> sa.peekNextStartedActivity() != null);
        assertEquals(HomeScreen.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        SessionManager s = SessionManager.getInstance(a);
        assertEquals("Aminah", s.getnameOfCurrentUser());
        assertEquals("01/02/1990", s.getKeyUserDob());
        assertEquals("a@b.my", s.getKeyUserMailid());
        assertEquals("Johor", s.getKeyUserState());
        assertEquals("North", s.getKey_userArea());
    }

    @Test
    public void stateThenArea() throws Exception {
        ScimboProfileInfoScreen a = openAllowed(TestSupport.register(TestSupport.newNumber()));
        a.findViewById(R.id.area_layout).performClick();
        // The area cannot be picked before a state; a toast says so.
        assertEquals("First select any one state", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.state_layout).performClick();
        // Picking a state also fills the area with that state's first entry, so an area from an
        // earlier state is never kept. Rows are positions in the lists the screen loads.
        clickRow(R.id.cat_list, 0);
        assertEquals("Selangor", text(a, R.id.state_edittext));
        assertEquals("Petaling Jaya", text(a, R.id.area_edittext));
        a.findViewById(R.id.area_layout).performClick();
        clickRow(R.id.cat_list, 2);
        assertEquals("Subang Jaya", text(a, R.id.area_edittext));

        a.findViewById(R.id.state_layout).performClick();
        // Changing the state resets the area to the new state's first entry.
        clickRow(R.id.cat_list, 1);
        assertEquals("Johor", text(a, R.id.state_edittext));
        assertEquals("North", text(a, R.id.area_edittext));
        a.findViewById(R.id.area_layout).performClick();
        clickRow(R.id.cat_list, 4);
        assertEquals("Central", text(a, R.id.area_edittext));
    }

    @Test
    public void birthDate() throws Exception {
        ScimboProfileInfoScreen a = openAllowed(TestSupport.register(TestSupport.newNumber()));
        String ageAlert = a.getString(R.string.date_age_validation_alert);
        pickDate(a, 2000, Calendar.MARCH, 5);
        assertEquals("05/03/2000", text(a, R.id.date_of_br_edittext));
        assertNull(error(a, R.id.date_of_br_edittext));

        // Today minus 17 years. The field still shows the date as dd/MM/yyyy, but it gets the age
        // alert as its error, and an alert dialog shows the same text.
        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -17);
        pickDate(a, young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(young.getTime()), text(a, R.id.date_of_br_edittext));
        assertEquals(ageAlert, error(a, R.id.date_of_br_edittext).toString());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(ageAlert, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void profileFormPostedAsMultipart() throws Exception {
        String id = TestSupport.register(TestSupport.newNumber());
        ScimboProfileInfoScreen a = openAllowed(id);
        // Assumes the loading dialog of the getUserInfo call is the latest dialog; await throws
        // NullPointerException if no dialog was shown.
        TestSupport.await("getUserInfo", 20, () -> !ShadowDialog.getLatestDialog().isShowing());
        ((TextView) a.findViewById(R.id.typeName_profileInfo)).setText("Siti");
        pickImage(a, R.id.ic_imge, true);
        // The bitmaps must differ, which shows the picked image filled only the clicked slot and
        // not the profile picture view.
        assertNotSame(shown(a, R.id.ic_imge), shown(a, R.id.selectImage_profileInfo));
        pickImage(a, R.id.pay_imge, false);
        assertNotSame(shown(a, R.id.pay_imge), shown(a, R.id.selectImage_profileInfo));
        pickDate(a, 1995, Calendar.DECEMBER, 24);
        ((TextView) a.findViewById(R.id.email_edittext)).setText("siti@mail.my");
        a.findViewById(R.id.state_layout).performClick();
        clickRow(R.id.cat_list, 0);

        // Next submits the form; the waiting alert appearing is the sign that the server accepted
        // it.
        a.findViewById(R.id.tvNext).performClick();
        TestSupport.await("waiting alert", 30, () -> WAITING.equals(waitingAlert()));

        JSONObject user = TestSupport.post(API + "getUserInfo", "userId", id);
        // After the submit, the server stores active status 1, the form fields, and paths for both
        // uploaded images that can be downloaded.
        assertEquals(1, user.getInt("user_active_status"));
        assertEquals("Siti", user.getString("Name"));
        assertEquals("24/12/1995", user.getString("DOB"));
        assertEquals("siti@mail.my", user.getString("Email"));
        assertEquals("Selangor", user.getString("State"));
        assertEquals("Petaling Jaya", user.getString("Area"));
        assertTrue(download(user.getString("IC_image")).length > 0);
        assertTrue(download(user.getString("Payment_Receipt")).length > 0);
    }

    @Test
    public void profilePictureOverSocket() throws Exception {
        String id = TestSupport.register(TestSupport.newNumber());
        ScimboProfileInfoScreen a = openAllowed(id);
        // With every permission granted on open, the profile picture view already has its click
        // listener.
        assertTrue(a.findViewById(R.id.selectImage_profileInfo).hasOnClickListeners());
        File cropped = pickImage(a, R.id.selectImage_profileInfo, false);

        SessionManager s = SessionManager.getInstance(a);
        // The session's picture path gets an "?id=" suffix after the upload, so only the prefix is
        // compared. The downloaded file must then equal the cropped bytes exactly.
        TestSupport.await("uploadImage", 30, () -> s.getUserProfilePic().startsWith("uploads/users/" + id + ".jpg?id="));
        TestSupport.await("toast", 10, () -> "Profile Image Successfully Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), download("uploads/users/" + id + ".jpg"));
    }

    /** The validator asks only for what is missing; a denial asks again or, with "don't ask again", shows the settings dialog. */
    @Test
    public void permissionRequestsAndDenials() throws Exception {
        // Camera and audio are granted beforehand, so the request made on open (code 123) lists
        // only the two storage permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String id = TestSupport.register(TestSupport.newNumber());
        ScimboProfileInfoScreen a = open(id);
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        assertEquals(123, first.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, first.requestedPermissions);
        assertFalse(a.findViewById(R.id.selectImage_profileInfo).hasOnClickListeners());

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With the rationale flag true, a denial makes the screen request the same permissions
        // again. Granting them then adds the picture's click listener.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        a.onRequestPermissionsResult(123, first.requestedPermissions, denied);
        ShadowActivity.PermissionsRequest again = shadowOf(a).getLastRequestedPermission();
        assertNotSame(first, again);
        assertArrayEquals(first.requestedPermissions, again.requestedPermissions);
        a.onRequestPermissionsResult(123, again.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(a.findViewById(R.id.selectImage_profileInfo).hasOnClickListeners());

        ScimboProfileInfoScreen b = open(id);
        // With the rationale flag false, a denial counts as "don't ask again". The screen shows
        // the settings dialog, whose positive button opens this app's details page in system
        // settings, and the picture stays unclickable.
        shadowOf(b.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        b.onRequestPermissionsResult(123, first.requestedPermissions, denied);
        android.app.AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        assertEquals("Permission needed", shadowOf(settings).getTitle().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        Intent intent = shadowOf(b).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + b.getPackageName(), intent.getData().toString());
        assertFalse(b.findViewById(R.id.selectImage_profileInfo).hasOnClickListeners());
    }

    /** Next flags only the first failing field, in order; failed picks fill no slot; a refused submit shows no alert. */
    @Test
    public void nextChecksFieldsInOrder() throws Exception {
        ScimboProfileInfoScreen a = openAllowed("000000000000000000000000"); // no such user on the server
        // The loading dialog of getUserInfo must close first, so later latest-dialog checks see
        // only the screen's own dialogs.
        TestSupport.await("getUserInfo", 20, () -> !ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.tvNext).performClick();
        // On an empty form only the name is flagged; the later fields get no error yet.
        assertEquals("Please enter the name", error(a, R.id.typeName_profileInfo).toString());
        assertNull(error(a, R.id.ic_image_text));

        ((TextView) a.findViewById(R.id.typeName_profileInfo)).setText("Ravi");
        a.findViewById(R.id.ic_imge).performClick();
        clickRow(0, 0);
        ShadowActivity sa = shadowOf(a);
        Intent camera = sa.getNextStartedActivityForResult().intent;
        // A cancelled camera result starts no crop. A result that is neither OK nor cancelled
        // shows the failure toast.
        sa.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(sa.getNextStartedActivityForResult());
        sa.receiveResult(camera, Activity.RESULT_FIRST_USER, null);
        assertEquals("Sorry! Failed to capture image", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.ic_imge).performClick();
        clickRow(0, 1);
        Intent gallery = sa.getNextStartedActivityForResult().intent;
        // A gallery pick whose crop is then cancelled leaves the slot empty, so Next still asks
        // for the image.
        sa.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(new File(a.getCacheDir(), "g.jpg"), 8, 8))));
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        a.findViewById(R.id.tvNext).performClick();
        assertEquals("Please upload the image", error(a, R.id.ic_image_text).toString());

        pickImage(a, R.id.ic_imge, true);
        assertNull(error(a, R.id.ic_image_text));
        a.findViewById(R.id.tvNext).performClick();
        assertEquals("Please upload the image", error(a, R.id.pay_image_text).toString());
        pickImage(a, R.id.pay_imge, false);
        a.findViewById(R.id.tvNext).performClick();
        assertEquals("Please select the date", error(a, R.id.date_of_br_edittext).toString());
        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -17);
        pickDate(a, young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        a.findViewById(R.id.tvNext).performClick();  // an under-18 date stops Next at the date
        assertEquals(a.getString(R.string.date_age_validation_alert), error(a, R.id.date_of_br_edittext).toString());
        assertNull(error(a, R.id.email_edittext));
        pickDate(a, 1980, Calendar.JANUARY, 1);
        a.findViewById(R.id.tvNext).performClick();
        assertEquals("Please enter the email", error(a, R.id.email_edittext).toString());
        ((TextView) a.findViewById(R.id.email_edittext)).setText("ravi@");
        a.findViewById(R.id.tvNext).performClick();
        assertEquals("Please enter the valid email", error(a, R.id.email_edittext).toString());
        ((TextView) a.findViewById(R.id.email_edittext)).setText("ravi@mail.my");
        a.findViewById(R.id.tvNext).performClick();
        assertEquals("Please select the state", error(a, R.id.state_edittext).toString());
        // The latest dialog has no loading text view, so no submit has started while a field was
        // still failing.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.custom_loading_textview));

        a.findViewById(R.id.state_layout).performClick();
        // With every field valid, Next shows the Loading dialog and submits.
        clickRow(R.id.cat_list, 3);
        a.findViewById(R.id.tvNext).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading", ((TextView) loading.findViewById(R.id.custom_loading_textview)).getText().toString());
        // Waits for the loading dialog to close. assertSame then shows that no later dialog, the
        // waiting alert included, was shown, so the submit was refused.
        TestSupport.await("refused submit", 30, () -> !loading.isShowing());
        assertSame(loading, ShadowDialog.getLatestDialog());
    }
}
