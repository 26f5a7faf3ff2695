/*
 * Drives the one-time-code step of phone sign-in. It shows a 60-second resend countdown, accepts a
 * four-digit code typed by the user or taken from an incoming SMS, and posts that code with device
 * details to the verify endpoint. A successful verify marks the number verified and stores the
 * user id. Once the user confirms a dialog, it asks the server for the account's active status,
 * which routes to the profile screen, an awaiting-approval dialog or the home screen. Resend posts
 * the login request again and restarts the countdown from a start time kept in SessionManager, so
 * the countdown carries across recreations of the activity. The three ServiceListener fields are
 * the callbacks for these requests and share the SCLoginModel field, and both launch paths may
 * first detour through a storage permission request.
 */
package com.chat.android.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.chat.android.MyFirebaseInstanceIDService;
import com.chat.android.R;
import com.chat.android.app.dialog.CustomAlertDialog;
import com.chat.android.app.widget.AvnNextLTProDemiEditText;
import com.chat.android.app.widget.AvnNextLTProDemiTextView;
import com.chat.android.core.ActivityLauncher;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.Session;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.SCLoginModel;
import com.chat.android.core.model.UserStatusData;
import com.chat.android.core.scimbohelperclass.ScimboDialogUtils;
import com.chat.android.core.scimbohelperclass.ScimboSMSReceiver;
import com.chat.android.core.service.ServiceRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ScimboSmsVScreen extends CoreActivity {


	/**
	 * Request codes passed to requestStoragePermission so that onRequestPermissionsResult knows
	 * whether the profile screen or the home screen was waiting on the permission.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_PROFILE = 0;
	private static final int REQUEST_STORAGE_PERMISSION_HOME = 1;
	protected static final String TAG = "ScimboSmsVScreen";
	ImageView back, iv_okbutton;
	private final AtomicInteger mRefreshRequestCounter = new AtomicInteger(0);
	ScimboSmsVScreen msessionmanager;
	AvnNextLTProDemiEditText edit_text;
	CountDownTimer cTimer = null;
	AvnNextLTProDemiTextView timer;
	IntentFilter intentFilter;
	private Handler handler = new Handler();
	/**
	 * Callback for checkUserStatus, where user_active_status picks the next screen. A value of 0
	 * opens profile setup and 1 shows the awaiting-approval dialog. Any other value copies the
	 * returned profile fields into SessionManager, marks the profile as updated and opens home.
	 */
	ServiceRequest.ServiceListener checkStatusListener = new ServiceRequest.ServiceListener() {
		@Override
		public void onCompleteListener(String response) {
			System.out.println("-------------  response-----------------" + response);
			UserStatusData mUserDetailModel = new GsonBuilder().create().fromJson(response, UserStatusData.class);
			int status = mUserDetailModel.getUser_active_status();
			hideProgressDialog();
			if (status == 0) {
				launchProfileScreen();
			} else if (status == 1) {
				showAlertForCheckingStatus();
			} else {
				//call home screen
				try {
					// The session is filled before launchHomeScreen so that the home screen finds
					// the name, pictures, area, state, birth date and email already stored. An
					// exception from any setter skips the launch entirely.
					SessionManager sessionManager = SessionManager.getInstance(ScimboSmsVScreen.this);
					sessionManager.setnameOfCurrentUser(mUserDetailModel.getName());
					sessionManager.setKeyProfilePic(mUserDetailModel.getIC_image());
					sessionManager.setKeyPaymentPic(mUserDetailModel.getPayment_Receipt());
					sessionManager.setKey_userArea(mUserDetailModel.getArea());
					sessionManager.setKeyUserStat(mUserDetailModel.getState());
					sessionManager.setKeyUserDob(mUserDetailModel.getDOB());
					sessionManager.setKeyUserMailid(mUserDetailModel.getEmail());
					sessionManager.IsprofileUpdate(true);
					launchHomeScreen();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onErrorListener(int error_code) {
			hideProgressDialog();
			ScimboDialogUtils.showCheckInternetDialog(ScimboSmsVScreen.this);
		}
	};
	private ImageButton editNumber;
	private ProgressBar progressBar;
	/**
	 * Written by the background progress thread and read on the UI thread through handler posts,
	 * hence volatile; it climbs from 0 to 100.
	 */
	private volatile int progressStatus = 0;
	private AvnNextLTProDemiTextView instructionlabel;
	private AvnNextLTProDemiTextView mobile_number, textresend, tv;
	private String tag_string_req = "string_req";
	/**
	 * Overwritten with the Firebase token at the start of every resend and verify, so the intent's
	 * "gcmid" extra only holds until the first request.
	 */
	private String GCM_ID = "";
	/**
	 * Shared by resendListener and verifyCodeListener, and each response replaces it wholesale.
	 * The verify dialog's OK handler later reads its id, so that handler sees whichever response
	 * parsed last.
	 */
	private SCLoginModel SCLoginModel = null;
	/**
	 * Callback for resend(). An error number of "0" means the server accepted the number and
	 * issued a new code.
	 */
	ServiceRequest.ServiceListener resendListener = new ServiceRequest.ServiceListener() {

		@Override
		public void onCompleteListener(String response) {
			hideProgressDialog();
			if (SCLoginModel == null)
				SCLoginModel = new SCLoginModel();
			Gson gson = new GsonBuilder().create();
			SCLoginModel = gson.fromJson(response, SCLoginModel.class);
			if (SCLoginModel != null)
				Log.d(TAG, "onCompleteListener: OTP received");
			if (SCLoginModel != null && SCLoginModel.getErrNum().equals("0")) {
				SharedPreferences userPrefs = getSharedPreferences("global_settings",
					MODE_PRIVATE);
				SharedPreferences.Editor editor = userPrefs.edit();
				try {
					// Name and status arrive Base64-encoded. Each is decoded in its own try block
					// and written only when non-empty, so a bad value in one field leaves the
					// other field and any previously stored value intact.
					if(SCLoginModel.getName()!=null && !SCLoginModel.getName().contentEquals("")) {
						byte[] name = Base64.decode(SCLoginModel.getName(), Base64.DEFAULT);
						String text = new String(name);
						editor.putString("userName",
							text);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(SCLoginModel.getStatus()!=null && !SCLoginModel.getStatus().contentEquals("")) {
						byte[] name = Base64.decode(SCLoginModel.getStatus(), Base64.DEFAULT);
						String text = new String(name);
						editor.putString("Status",
							text);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				editor.apply();
				// Resets the countdown start to now before displayTimer runs, so it sees an
				// elapsed time near 0 and runs the full 60 seconds.
				SessionManager.getInstance(ScimboSmsVScreen.this).setOTPCountDownTime();
				displayTimer();
				try {
					// The raw response is parsed a second time because the "code" field is read
					// straight from the JSON rather than from SCLoginModel. A missing field only
					// logs the exception, after the timer has already restarted.
					JSONObject obj = new JSONObject(response);
					String otp = obj.getString("code");
					SessionManager.getInstance(ScimboSmsVScreen.this).setLoginOTP(otp);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// Re-enabled here because resend() disabled it before sending; without this the
				// user could not retry after a rejected number.
				textresend.setEnabled(true);


				AlertDialog.Builder alert = new AlertDialog.Builder(ScimboSmsVScreen.this);
				alert.setTitle("Login failed");
				alert.setMessage("Please verify your mobile number and try again!");
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		}

		@Override
		public void onErrorListener(int error_code) {
			hideProgressDialog();
			textresend.setEnabled(true);
			ScimboDialogUtils.showCheckInternetDialog(ScimboSmsVScreen.this);
		}
	};
	private AlertDialog.Builder alertDialog;

	/**
	 * Callback for verifyCode(). An error number of "0" records verification and waits for the
	 * user's OK before checking account status; any other value asks for the code again.
	 */
	ServiceRequest.ServiceListener verifyCodeListener = new ServiceRequest.ServiceListener() {

		@Override
		public void onCompleteListener(String response) {
			Log.d("Loginrequest", response);
			hideProgressDialog();
			final CustomAlertDialog myAlertDialog = new CustomAlertDialog();
			myAlertDialog.setTitle("Chatter");
			myAlertDialog.setCancelable(false);
			myAlertDialog.setMessage("Verified successfully");
			myAlertDialog.setPositiveButtonText("OK");
			if (SCLoginModel == null)
				SCLoginModel = new SCLoginModel();
			Gson gson = new GsonBuilder().create();
			SCLoginModel = gson.fromJson(response, SCLoginModel.class);
			Log.d(TAG, "onCompleteListener: loginCount: " + SCLoginModel.getLoginCount());
			if (SCLoginModel.getErrNum().equals("0")) {

				// The verified flag, login count and user id are stored before the dialog appears,
				// so they are set even if the user never taps OK.
				SessionManager.getInstance(ScimboSmsVScreen.this).IsnumberVerified(true);
				SessionManager.getInstance(ScimboSmsVScreen.this).setLoginCount(SCLoginModel.getLoginCount());
				SessionManager.getInstance(ScimboSmsVScreen.this).setCurrentUserID(SCLoginModel.get_id());
				SharedPreferences userPrefs = getSharedPreferences("global_settings",
					MODE_PRIVATE);
				SharedPreferences.Editor editor = userPrefs.edit();
				// The phone number, not the server id, is stored under "userId" in the
				// global_settings preferences, on both the success branch and the mismatch branch.
				editor.putString("userId",
					SessionManager.getInstance(ScimboSmsVScreen.this).getPhoneNumberOfCurrentUser());
				editor.apply();
				myAlertDialog.setCustomDialogCloseListener(new CustomAlertDialog.OnCustomDialogCloseListener() {
					@Override
					public void onPositiveButtonClick() {
						myAlertDialog.dismiss();
						// The status lookup uses the id from this verify response, and its result
						// arrives in checkStatusListener.
						checkUserStatus("https://chat.example/api/getUserInfo", SCLoginModel.get_id());
					}

					@Override
					public void onNegativeButtonClick() {

					}
				});
				myAlertDialog.show(getSupportFragmentManager(), "Dialog");

			} else {
				Toast.makeText(ScimboSmsVScreen.this, "Code mismatch. Please re-enter the code", Toast.LENGTH_LONG).show();
				SharedPreferences userPrefs = getSharedPreferences("global_settings",
					MODE_PRIVATE);
				SharedPreferences.Editor editor = userPrefs.edit();
				editor.putString("userId",
					SessionManager.getInstance(ScimboSmsVScreen.this).getPhoneNumberOfCurrentUser());
				editor.apply();
			}
		}

		@Override
		public void onErrorListener(int error_code) {
			hideProgressDialog();
			ScimboDialogUtils.showCheckInternetDialog(ScimboSmsVScreen.this);
		}
	};
	private ScimboSMSReceiver readSms;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_verification_screen);
		// Cleared on every entry, so the number counts as verified only after a successful verify
		// response within this activity.
		SessionManager.getInstance(this).IsnumberVerified(false);
		back = (ImageView) findViewById(R.id.back);
		iv_okbutton = (ImageView) findViewById(R.id.okButton);
		mobile_number = (AvnNextLTProDemiTextView) findViewById(R.id.textView1);
		String mobNum = SessionManager.getInstance(this).getPhoneNumberOfCurrentUser();
		if (!mobNum.equalsIgnoreCase("")) {
			mobile_number.setText("to  " + mobNum);
		}
		edit_text = (AvnNextLTProDemiEditText) findViewById(R.id.edit_text);
		textresend = (AvnNextLTProDemiTextView) findViewById(R.id.textresend);
		timer = (AvnNextLTProDemiTextView) findViewById(R.id.timer);
		// Arriving from the verify page means a code was just sent, so the countdown start is
		// reset to now. Otherwise displayTimer resumes from the stored start time.
		boolean callFromVerifyPage = getIntent().getBooleanExtra("FromVerifyPage", false);
		GCM_ID = getIntent().getStringExtra("gcmid");
		if (callFromVerifyPage) {
			SessionManager.getInstance(this).setOTPCountDownTime();
		}

		initProgress("Loading...", true);
		displayTimer();


		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.launchVerifyPhoneScreen(ScimboSmsVScreen.this);
			}
		});
		textresend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resend();
			}
		});
		iv_okbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a four-digit entry is submitted, and an empty field shows a prompt. Lengths
				// of 1 to 3 or more than 4 are ignored without feedback.
				if(edit_text.getText().toString().length() == 4)
					verifyCode(edit_text.getText().toString());
				else if(edit_text.getText().toString().length() == 0)
				{
					Toast.makeText(ScimboSmsVScreen.this, "Please enter the Verification Code", Toast.LENGTH_SHORT).show();
				}
			}
		});


		Session session = new Session(ScimboSmsVScreen.this);
		session.putgalleryPrefs("def");

		// Any code this receiver extracts from an incoming SMS goes straight to verifyCode,
		// without the user pressing OK.
		readSms = new ScimboSMSReceiver() {
			@Override
			protected void onSmsReceived(String s) {
				Log.e("SMS Code", s);
				verifyCode(s);
			}
		};

		mobile_number.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.launchVerifyPhoneScreen(ScimboSmsVScreen.this);
			}
		});

		// Priority 1000 orders this receiver ahead of lower-priority receivers for the SMS
		// broadcast. The filter is only registered while the activity is resumed.
		intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		intentFilter.setPriority(1000);//use high number according to your need.
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);


		// Advances the bar by 1 every 900 ms, so it fills in roughly 90 seconds. The isDestroyed
		// check ends the loop once the activity is gone, and each update is posted to the
		// main-thread handler because views may only be touched there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (progressStatus < 100 && !isDestroyed()) {
					progressStatus += 1;

					// Update the progress bar
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(progressStatus);
						}
					});
					try {
						// Just to display the progress slowly
						Thread.sleep(900);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();


		alertDialog = new AlertDialog.Builder(ScimboSmsVScreen.this);

		alertDialog.setMessage("Enter Verification Code");
		alertDialog.setCancelable(false);

		final EditText input = new EditText(ScimboSmsVScreen.this);
		input.setText("");
		input.setInputType(InputType.TYPE_CLASS_NUMBER );
		// Submits as soon as four digits are typed, with no OK press needed.
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (input.getText().toString().length() == 4) {
					verifyCode(input.getText().toString());
				}
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		alertDialog.setView(input);
		alertDialog.setView(input);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 900);
		if (SessionManager.getInstance(this).getTwilioMode().equalsIgnoreCase("development")) {
			Log.d(TAG, "onCreate: otp : " + SessionManager.getInstance(this).getLoginOTP());
		}

	}

	private void autoVerify() {
		try {
			String otp = getIntent().getStringExtra("otp");
			verifyCode(otp);
		} catch (Exception e) {
			Log.e(TAG, "onCreate: ", e);
		}
	}

	/**
	 * Derives the remaining resend wait from the stored start time. For example, a start 15,000 ms
	 * ago gives a 45,000 ms countdown that disables resend and shows 44 or 45 on its first tick.
	 * An elapsed time below 0 or above 60,000 skips the timer, shows 0 and enables resend at once.
	 */
	private void displayTimer() {
		// Cancelled first so that a restart from resendListener never leaves two timers writing to
		// the same views.
		if (cTimer != null) {
			cTimer.cancel();
		}
		long lastDownTime = SessionManager.getInstance(this).getOTPCountDownTime();
		long elapsedTime = Calendar.getInstance().getTimeInMillis() - lastDownTime;
		if (elapsedTime >= 0 && elapsedTime <= 60000) {
			cTimer = new CountDownTimer(60000 - elapsedTime, 1000) {
				public void onTick(long millisUntilFinished) {
					textresend.setEnabled(false);
					timer.setText("" + millisUntilFinished / 1000);
				}

				public void onFinish() {
					timer.setText("0");
					textresend.setEnabled(true);
				}
			};
			cTimer.start();

		} else {
			timer.setText("0");
			textresend.setEnabled(true);
		}

	}

	/**
	 * Posts the login request with the number, device id, push token, manufacturer, OS version and
	 * timestamp, and the reply lands in resendListener.
	 */
	private void resend() {

		// Uses the cached Firebase token when it is non-empty, and otherwise fetches one through
		// getFCMToken.
		if (MyFirebaseInstanceIDService.token != null && MyFirebaseInstanceIDService.token.length() > 0) {
			GCM_ID = MyFirebaseInstanceIDService.token;
		} else {
			//token is empty use token service to get the instance id
			GCM_ID = MyFirebaseInstanceIDService.getFCMToken(ScimboSmsVScreen.this);


		}
		System.out.println("GCMID" + GCM_ID);
		showProgressDialog();

		HashMap<String, String> params = new HashMap<String, String>();
		String msisdn = SessionManager.getInstance(this).getPhoneNumberOfCurrentUser();
		String deviceId = Settings.Secure.getString(getContentResolver(),
			Settings.Secure.ANDROID_ID);
		String gcmId = GCM_ID;
		String manufacturer = Build.MANUFACTURER;
		String osVersion = Build.VERSION.RELEASE;
		String phNumber = SessionManager.getInstance(this).getUserMobileNoWithoutCountryCode();
		String countryCode = SessionManager.getInstance(this).getUserCountryCode();
		// The timestamp is formatted as yyyy-MM-dd HH:mm:ss in GMT, whatever the device's zone.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sd.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date dateNow = new Date();
		String date = sd.format(dateNow);

		params.put("msisdn", msisdn);
		params.put("DeviceId", deviceId);
		params.put("gcm_id", gcmId);
		params.put("manufacturer", manufacturer);
		params.put("Version", osVersion);
		params.put("OS", "android");
		params.put("PhNumber", phNumber);
		params.put("CountryCode", countryCode);
		params.put("DateTime", date);


		// Disabled until the response arrives. resendListener re-enables it on failure, while on
		// success the new countdown keeps it disabled until it finishes.
		textresend.setEnabled(false);
		new ServiceRequest(ScimboSmsVScreen.this).makeServiceRequest(
			"https://chat.example/api/Login", Request.Method.POST, params, resendListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause so the two calls always pair; unregistering
		// a receiver that is not registered throws.
		registerReceiver(readSms, intentFilter);
	}


	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(readSms);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its callbacks no longer touch this activity's views after
		// destruction.
		if (cTimer != null) {
			cTimer.cancel();
		}
	}

	/**
	 * Builds the verify request from the same device fields as resend(), plus the code, a fixed
	 * callToken and the stored current user id as pushToken, and sends the reply to
	 * verifyCodeListener. The OK button, the SMS receiver and the dialog input all call it, so the
	 * same code can be submitted more than once.
	 */
	private void verifyCode(String otp) {
		if (MyFirebaseInstanceIDService.token != null && MyFirebaseInstanceIDService.token.length() > 0) {
			GCM_ID = MyFirebaseInstanceIDService.token;
		} else {
			//token is empty use token service to get the instance id
			GCM_ID = MyFirebaseInstanceIDService.getFCMToken(ScimboSmsVScreen.this);
		}
		System.out.println("GCMID" + GCM_ID);
		showProgressDialog();
		String msisdn = SessionManager.getInstance(this).getPhoneNumberOfCurrentUser();
		String phNumber = SessionManager.getInstance(this).getUserMobileNoWithoutCountryCode();
		String countryCode = SessionManager.getInstance(this).getUserCountryCode();
		HashMap<String, String> params = new HashMap<String, String>();
		String deviceId = Settings.Secure.getString(getContentResolver(),
			Settings.Secure.ANDROID_ID);
		String gcmId = GCM_ID;
		String manufacturer = Build.MANUFACTURER;

		String osVersion = Build.VERSION.RELEASE;
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sd.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date dateNow = new Date();
		String date = sd.format(dateNow);
		params.put("msisdn", msisdn);
		params.put("DeviceId", deviceId);
		params.put("gcm_id", gcmId);
		params.put("manufacturer", manufacturer);
		params.put("Version", osVersion);
		params.put("OS", "android");
		params.put("PhNumber", phNumber);
		params.put("CountryCode", countryCode);
		params.put("DateTime", date);
		params.put("code", otp);
		params.put("callToken", "Android");
		params.put("pushToken", SessionManager.getInstance(this).getCurrentUserID());

		new ServiceRequest(ScimboSmsVScreen.this).makeServiceRequest(
			"https://chat.example/api/VerifyMsisdn", Request.Method.POST, params, verifyCodeListener);
	}


	/**
	 * Sends only the user id, and the progress dialog stays up until checkStatusListener hides it.
	 */
	private void checkUserStatus(String url, String userId) {
		showProgressDialog();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		ServiceRequest mServiceRequest = new ServiceRequest(this);
		mServiceRequest.makeServiceRequest(url, Request.Method.POST, params, checkStatusListener);
	}

	/**
	 * Opens the profile screen directly, or requests storage permissions with the profile request
	 * code so that onRequestPermissionsResult opens it later.
	 */
	private void launchProfileScreen() {
		if (!checkIfPermissionsGranted()) {
			requestStoragePermission(REQUEST_STORAGE_PERMISSION_PROFILE);
		} else {
			ActivityLauncher.launchProfileInfoScreen(this, SessionManager.getInstance(this).getPhoneNumberOfCurrentUser());
		}

	}

	private void launchHomeScreen() {
		if (!checkIfPermissionsGranted()) {
			requestStoragePermission(REQUEST_STORAGE_PERMISSION_HOME);
		} else {
			ActivityLauncher.launchHomeScreen(this);
		}
	}

	/**
	 * Both write and read external storage must be granted, and if either is missing both are
	 * requested again.
	 */
	private boolean checkIfPermissionsGranted() {
		int res = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int res2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		return res == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED;
	}

	private void requestStoragePermission(int requestCode) {
		Log.i(TAG, "Storage permission has NOT been granted. Requesting permission.");
		ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
			requestCode);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty results array, which Android delivers when the request is interrupted, launches
		// nothing. Any non-empty result opens the screen matching the request code.
		if (grantResults.length > 0) {
			if (requestCode == REQUEST_STORAGE_PERMISSION_PROFILE) {
				Log.i(TAG, "Received response for Storage permission request.");
				ActivityLauncher.launchProfileInfoScreen(this, SessionManager.getInstance(this).getPhoneNumberOfCurrentUser());
			} else if (requestCode == REQUEST_STORAGE_PERMISSION_HOME) {
				ActivityLauncher.launchHomeScreen(this);
			}
		}
	}


	/**
	 * Shown when the active status is 1. Neither back nor an outside touch can dismiss it, and its
	 * OK button closes every activity in the task through finishAffinity.
	 */
	private void showAlertForCheckingStatus() {
		try {
			final android.app.Dialog dialog = new Dialog(ScimboSmsVScreen.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_verificationcode);

			AvnNextLTProDemiTextView okButton = (AvnNextLTProDemiTextView) dialog.findViewById(R.id.enterchat);
			okButton.setText("OK");
			AvnNextLTProDemiTextView title = (AvnNextLTProDemiTextView) dialog.findViewById(R.id.title);
			title.setVisibility(View.GONE);
			AvnNextLTProDemiTextView subtitle = (AvnNextLTProDemiTextView) dialog.findViewById(R.id.subtitle);
			subtitle.setText("Please wait for an while before the admin approves your account");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			if (!dialog.isShowing()) {
				dialog.show();
			}

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					ScimboSmsVScreen.this.finishAffinity();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "showAlertForCheckingStatus: ", e);
		}
	}

}
