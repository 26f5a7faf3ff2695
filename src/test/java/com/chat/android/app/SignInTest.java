/*
 * Walks the sign-in flow. VerifyPhoneScreen takes a country code and number, asks the server, and
 * starts ScimboSmsVScreen. There the code held in SessionManager is typed in, a "Verified
 * successfully" dialog appears, and its OK leads to the profile screen, the home screen or a
 * waiting alert, depending on the account. enterNumber, codeScreen and verify chain these steps,
 * and each test reads the session to learn the code and the saved state, using a fresh number so
 * accounts never collide.
 */
package com.chat.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.core.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

/** Sign-in from the launcher against the running stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application app;
    private SessionManager session;
    /**
     * Set by enterNumber and kept so a test can inspect the permission request the launcher made.
     */
    private VerifyPhoneScreen launcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singleton the app under test also uses; tests read it, and sometimes overwrite
        // values in it to steer the screens.
        session = SessionManager.getInstance(app);
        // a device has an ANDROID_ID; Robolectric has none until one is set
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7e5b4a60");
        // Storage permissions are granted up front so no request for them interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The launcher keeps the number, asks /api/Login and opens the code screen. */
    @Test
    public void phoneNumberAsksForACode() throws Exception {
        String number = TestSupport.newNumber();
        Intent next = enterNumber("+60", number);
        // The flag marks that the code screen was opened from the launcher.
        assertEquals(ScimboSmsVScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FromVerifyPage", false));
        // "+60" and the number are stored without the plus, as country code then number; the code
        // the server returned is four digits.
        assertEquals("60" + number, session.getPhoneNumberOfCurrentUser());
        assertEquals("60", session.getUserCountryCode());
        assertEquals(number, session.getUserMobileNoWithoutCountryCode());
        assertTrue(session.getLoginOTP().matches("\\d{4}"));
    }

    /** The right code is verified; a new user goes on to the profile screen. */
    @Test
    public void codeIsVerifiedAndNewUserGoesToProfile() throws Exception {
        ActivityController<ScimboSmsVScreen> screen = codeScreen(TestSupport.newNumber());
        // The right code is read from the session, where the test just saw the login step leave
        // it.
        String id = verify(screen, session.getLoginOTP());
        Intent next = nextStarted(screen.get());
        assertEquals(ScimboProfileInfoScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(session.getPhoneNumberOfCurrentUser(), next.getStringExtra("phoneNumber"));
        assertEquals(id, session.getCurrentUserID());
        // A brand-new user has a login count of "0".
        assertEquals("0", session.getLoginCount());
        assertTrue(session.isNumberVerified());
    }

    /** After the code: a submitted profile gets the waiting alert that closes the app; an approved one fills the session and goes home, and so does the next start. */
    @Test
    public void waitingAndApprovedUsers() throws Exception {
        ActivityController<ScimboSmsVScreen> waiting = codeScreen(TestSupport.newNumber());
        String msisdn = session.getPhoneNumberOfCurrentUser();
        // This profile has only a name and is never approved, which should lead to the waiting
        // alert after verification.
        TestSupport.post("https://chat.example/api/updateuser", "msisdn", msisdn, "Name", "Nur");
        verify(waiting, session.getLoginOTP());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Please wait for an while before the admin approves your account",
                ((TextView) alert.findViewById(R.id.subtitle)).getText().toString());
        // The alert's button closes the screen, and the profile stays not updated.
        alert.findViewById(R.id.enterchat).performClick();
        assertTrue(waiting.get().isFinishing());
        assertFalse(session.isProfileUpdated());

        ActivityController<ScimboSmsVScreen> approved = codeScreen(TestSupport.newNumber());
        msisdn = session.getPhoneNumberOfCurrentUser();
        TestSupport.post("https://chat.example/api/updateuser", "msisdn", msisdn, "Name", "Siti Aminah",
                "DOB", "01/02/1990", "Email", "siti@mail.example", "State", "Selangor", "Area", "Shah Alam");
        // Approval happens before verification so that the status check sees an approved account
        // with the full profile posted above.
        TestSupport.approve(msisdn);
        verify(approved, session.getLoginOTP());
        assertEquals(HomeScreen.class.getName(), nextStarted(approved.get()).getComponent().getClassName());
        assertEquals("Siti Aminah", session.getnameOfCurrentUser());
        assertEquals("01/02/1990", session.getKeyUserDob());
        assertEquals("siti@mail.example", session.getKeyUserMailid());
        assertEquals("Selangor", session.getKeyUserState());
        assertEquals("Shah Alam", session.getKey_userArea());
        assertTrue(session.isProfileUpdated());

        // A new launcher finds the stored session and goes straight to the home screen.
        VerifyPhoneScreen launcher = Robolectric.buildActivity(VerifyPhoneScreen.class).setup().get();
        assertEquals(HomeScreen.class.getName(), nextStarted(launcher).getComponent().getClassName());
    }

    /** A wrong code and an empty field are refused with their toasts, and the right code still works after. */
    @Test
    public void wrongAndEmptyCodes() throws Exception {
        ActivityController<ScimboSmsVScreen> screen = codeScreen(TestSupport.newNumber());
        ScimboSmsVScreen activity = screen.get();
        String code = session.getLoginOTP();
        activity.findViewById(R.id.okButton).performClick();
        assertEquals("Please enter the Verification Code", ShadowToast.getTextOfLatestToast());

        // Adds one and wraps at 10000, padded to four digits, so the result always differs from
        // the right code: "9999" becomes "0000" and "0420" becomes "0421".
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        ((EditText) activity.findViewById(R.id.edit_text)).setText(wrong);
        activity.findViewById(R.id.okButton).performClick();
        TestSupport.await("mismatch toast", 20, () -> "Code mismatch. Please re-enter the code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session.isNumberVerified());
        // A mismatch must not show the verified dialog fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Dialog"));

        // The same screen still accepts the right code after a mismatch.
        verify(screen, code);
        assertEquals(ScimboProfileInfoScreen.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** Resend only after the 60 s timer: a new code, the timer restarts; a refused login gives "Login failed". */
    @Test
    public void resendAfterTheTimer() throws Exception {
        ActivityController<ScimboSmsVScreen> screen = codeScreen(TestSupport.newNumber());
        ScimboSmsVScreen activity = screen.get();
        TextView resend = activity.findViewById(R.id.textresend);
        TextView timer = activity.findViewById(R.id.timer);
        // Running pending main-thread tasks starts the countdown, during which resend is disabled.
        ShadowLooper.idleMainLooper();
        assertFalse(resend.isEnabled());
        // Advancing the paused clock by 61 seconds runs the 60-second timer to its end.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(resend.isEnabled());
        assertEquals("0", timer.getText().toString());

        // Clearing the code lets the wait below detect the new one stored by the resend.
        session.setLoginOTP("");
        // The checked click only clicks an enabled view, so this also proves resend is usable.
        assertTrue(shadowOf(resend).checkedPerformClick());
        TestSupport.await("new code", 20, () -> !session.getLoginOTP().isEmpty());
        ShadowLooper.idleMainLooper();
        assertFalse(resend.isEnabled());
        // A restarted timer no longer reads "0".
        assertNotEquals("0", timer.getText().toString());
        verify(screen, session.getLoginOTP());

        ActivityController<ScimboSmsVScreen> refused = codeScreen(TestSupport.newNumber());
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // An empty stored number makes the resent login fail with the "Login failed" alert, after
        // which resend stays enabled for another try.
        session.setPhoneNumberOfCurrentUser("");
        assertTrue(shadowOf((TextView) refused.get().findViewById(R.id.textresend)).checkedPerformClick());
        TestSupport.await("Login failed", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Login failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(refused.get().findViewById(R.id.textresend).isEnabled());
    }

    /** The launcher asks for RECEIVE_SMS; an incoming SMS with the code verifies it while the screen shows; after onPause the receiver is gone. */
    @Test
    public void codeFromIncomingSms() throws Exception {
        ActivityController<ScimboSmsVScreen> screen = codeScreen(TestSupport.newNumber());
        // The launcher built in enterNumber asked for RECEIVE_SMS before anything else.
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        // The broadcast reaches the receiver the code screen registered, and its text contains the
        // current code.
        app.sendBroadcast(sms("Your Chatter code is " + session.getLoginOTP() + ". Do not share it."));
        TestSupport.await("Verified dialog", 20, () -> verifiedDialog(screen.get()) != null);
        assertTrue(session.isNumberVerified());

        screen.pause();
        // After pause no receiver matches an SMS_RECEIVED intent, which shows the code screen
        // unregistered it.
        assertTrue(shadowOf(app).getReceiversForIntent(sms("1234")).isEmpty());
    }

    // ---- the way a user goes through the screens

    private Intent enterNumber(String countryCode, String number) throws Exception {
        // setup takes the launcher through create, start and resume.
        launcher = Robolectric.buildActivity(VerifyPhoneScreen.class).setup().get();
        shadowOf(launcher).getNextStartedActivity(); // the RECEIVE_SMS request; sign-in goes on unanswered
        ((EditText) launcher.findViewById(R.id.et_country_code)).setText(countryCode);
        ((EditText) launcher.findViewById(R.id.et_phone_number)).setText(number);
        launcher.findViewById(R.id.btn_next).performClick();
        // The login reply arrives asynchronously. peek waits without consuming the intent, which
        // is then taken and returned.
        TestSupport.await("code screen", 20, () -> shadowOf(launcher).peekNextStartedActivity() != null);
        return shadowOf(launcher).getNextStartedActivity();
    }

    private ActivityController<ScimboSmsVScreen> codeScreen(String number) throws Exception {
        // The launcher's intent is handed to the code screen so it receives whatever the launcher
        // put in it.
        return Robolectric.buildActivity(ScimboSmsVScreen.class, enterNumber("60", number)).setup();
    }

    /** Types the code, OK, waits for "Verified successfully", presses its OK and waits for the next screen or dialog. */
    private String verify(ActivityController<ScimboSmsVScreen> screen, String code) throws Exception {
        ScimboSmsVScreen activity = screen.get();
        ((EditText) activity.findViewById(R.id.edit_text)).setText(code);
        activity.findViewById(R.id.okButton).performClick();
        TestSupport.await("Verified dialog", 20, () -> verifiedDialog(activity) != null);
        AlertDialog dialog = verifiedDialog(activity);
        assertEquals("Verified successfully", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Remembering the latest dialog lets the wait tell a newly shown non-progress dialog, such
        // as the waiting alert, apart from the progress dialog shown while the status loads.
        Dialog before = ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("user status", 20, () -> shadowOf(activity).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        // Returns the user id the session holds once verification has finished.
        return session.getCurrentUserID();
    }

    private static AlertDialog verifiedDialog(ScimboSmsVScreen activity) {
        // The verified dialog lives in a DialogFragment tagged "Dialog". This returns null until
        // it is attached and showing, so awaiting non-null waits for it to appear on screen.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() ? (AlertDialog) fragment.getDialog() : null;
    }

    private static Intent nextStarted(Activity activity) {
        // getNextStartedActivity consumes the intent, so a second call gives the following one or
        // null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /** An SMS_RECEIVED broadcast carrying one GSM SMS-DELIVER PDU (UCS-2 text) from +60123456789. */
    private static Intent sms(String text) throws Exception {
        // The fixed header bytes come first, then the body length and the UTF-16BE body.
        // write(int) keeps only the low byte, so the text must stay under 128 characters. A
        // 40-character message becomes 80 bytes.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x0b, (byte) 0x91, 0x06, 0x21, 0x43, 0x65, (byte) 0x87, (byte) 0xf9, 0x00, 0x08,
                0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00});
        byte[] body = text.getBytes("UTF-16BE");
        pdu.write(body.length);
        pdu.write(body);
        // "pdus" and "format" are the extras from which Android's SMS parsing reads incoming
        // messages.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
