/*
 * Collects a user's profile on one screen: name, profile photo, IC and payment receipt images,
 * date of birth, email, state and area. On start it connects a SocketManager, whose "connect"
 * event sends "create_user", and POSTs the user id to get an account status. That status keeps the
 * form open, shows a waiting-for-approval dialog, or fills the session and opens the home screen.
 * Picked images pass through a square crop into onActivityResult, where choose_type decides
 * whether the JPEG bytes fill slot 0 or 1 of encodedImageList or the file goes over the socket as
 * the profile photo. tvNext validates each field in order, then sends everything as one multipart
 * POST.
 */
package com.chat.android.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.chat.android.R;
import com.chat.android.app.adapter.AreaSelectAdapter;
import com.chat.android.app.adapter.StateSelectAdapter;
import com.chat.android.app.dialog.CustomMultiTextItemsDialog;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.widget.AvnNextLTProDemiTextView;
import com.chat.android.app.widget.CircleImageView;
import com.chat.android.core.ActivityLauncher;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.AreaSelectPojo;
import com.chat.android.core.model.ImagePojo;
import com.chat.android.core.model.MultiTextDialogPojo;
import com.chat.android.core.model.PictureModel;
import com.chat.android.core.model.SCLoginModel;
import com.chat.android.core.model.StateSelectPojo;
import com.chat.android.core.model.UserStatusData;
import com.chat.android.core.scimbohelperclass.ScimboDialogUtils;
import com.chat.android.core.scimbohelperclass.ScimboImageUtils;
import com.chat.android.core.scimbohelperclass.ScimboPermissionValidator;
import com.chat.android.core.service.ServiceRequest;
import com.chat.android.core.service.VolleyMultipartRequest;
import com.chat.android.core.socket.SocketManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import life.knowledge4.videotrimmer.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing View.OnClickListener lets the profile photo and tvNext share one onClick, which
 * switches on the clicked view's id; the other views use their own anonymous listeners.
 */
public class ScimboProfileInfoScreen extends CoreActivity implements View.OnClickListener {
    protected static final String TAG = "ActionBarActivity";
    /**
     * Request codes for the camera and gallery pickers started in ChooseImage. onActivityResult
     * tests them before Crop.REQUEST_CROP in one if/else chain, so they must not collide with the
     * crop library's code or a crop result would be taken for a picker result.
     */
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_GALLERY = 1;
    private static final int REQUEST_CROP_ICON = 3;
    private static final int Ic_REQUEST_CODE_CAMERA = 101;
    private static final int Ic_REQUEST_CODE_GALLERY = 102;
    private static final int RECEIPT_REQUEST_CODE_CAMERA = 201;
    private static final int RECEIPT_REQUEST_CODE_GALLERY = 202;
    /**
     * Two slots are added in onCreate and never removed: index 0 holds the IC image bytes and
     * index 1 the payment receipt bytes. A null byte array means that image is not chosen yet,
     * which both the tvNext validation and getByteData check.
     */
    ArrayList<ImagePojo> encodedImageList;
    /**
     * Both calendars are set together in the date picker callback, so userAge is null only while
     * no date has been picked. minAdultAge is read in onClick only after userAge is found
     * non-null.
     */
    Calendar minAdultAge;
    Calendar userAge;
    Dialog category_dialog;
    View category_view;
    final Context context = this;
    /**
     * Holds the most recent cropped bitmap after getAlignedBitmap, the same one that is compressed
     * into byteArray.
     */
    Bitmap finalPic = null;
    /**
     * Selects where the next crop result goes: "" for the profile photo, "2" for the IC slot and
     * "4" for the receipt slot. It is set before ChooseImage and read only when the crop result
     * arrives, so it must stay unchanged across the picker and crop round trip.
     */
    String choose_type = "";
    /**
     * Filled with today's date each time the picker opens, and used only as the picker's initial
     * date.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    private CircleImageView choose_photo;
    private EditText nameEditText;
    private SessionManager msessionmanager;
    private TextView title;
    private ImageButton happyFace;
    private FrameLayout emoji;

    private SocketManager mSocketManager;
    /**
     * Points at the file the camera app should write to. It is saved in onSaveInstanceState and
     * restored in onCreate, so the capture can still be found if the activity is recreated while
     * the camera is in front.
     */
    private Uri cameraImageUri;
    private PictureModel pictureModel = null;
    private SCLoginModel SCLoginModel = null;
    private String pictureUrl = "";
    private String mCurrentUserId = "";
    private ImageView tvNext;
    /**
     * Set in onRequestPermissionsResult and consumed in onPermissionResult, which decides between
     * asking again, showing the denied dialog, or enabling the photo picker.
     */
    private boolean isDeniedRTPs = false;
    private boolean showRationaleRTPs = false;
    private final int REQUEST_CODE_PERMISSION_MULTIPLE = 123;
    private ArrayList<ScimboPermissionValidator.Constants> myPermissionConstantsArrayList;
    private final AtomicInteger mRefreshRequestCounter = new AtomicInteger(0);
    private StateSelectAdapter state_adapter;
    private AreaSelectAdapter area_adapter;
    private RelativeLayout date_layout, state_layout, area_layout;
    private EditText date_of_br_edittext, email_edittext;
    private TextView state_edittext, area_edittext, ic_image_text, pay_image_text;
    /**
     * Null when onCreate fills the two image slots, so both start empty. It is later replaced by
     * each new JPEG encoding of a cropped image.
     */
    private byte[] byteArray = null;
    private CircleImageView ic_imge, pay_imge;
    private ArrayList<String> listItems;
    /**
     * Filled once from the state string array in onCreate. The adapters keep each row's selection
     * as the string "true" or "false", so the flags persist between openings of the dialog.
     */
    private ArrayList<StateSelectPojo> state_array_list = new ArrayList<StateSelectPojo>();
    /**
     * Empty until a state is picked; StateSelectAlert refills it for the chosen state, and the
     * area dialog refuses to open while it is empty.
     */
    private ArrayList<AreaSelectPojo> area_array_list = new ArrayList<AreaSelectPojo>();
    private String tag_string_req = "string_req";
    /**
     * Last dot-separated part of the picked image's path, or "" before any pick. It is copied into
     * both slots in onCreate and updated on each camera or gallery result.
     */
    private String extension = "";
    /**
     * Kept as a field so the Volley success and error listeners in uploadUserImage can dismiss the
     * loading dialog they were started with.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_info_screen);
        // Restores the pending camera target after recreation. With no saved state, an empty Uri
        // is used instead of null, so onSaveInstanceState can always call toString on it.
        if (savedInstanceState != null) {
            cameraImageUri = Uri.parse(savedInstanceState.getString("ImageUri"));
        } else
            cameraImageUri = Uri.parse("");

        // The id must be read before connecting, because the "connect" event calls createUser,
        // which sends this id, and every socket event handler compares incoming ids with it.
        mCurrentUserId = SessionManager.getInstance(ScimboProfileInfoScreen.this).getCurrentUserID();
        // Creates mSocketManager, so it has to run before the connect call on the next line.
        initSocketManagerCallback();
        mSocketManager.connect();
        encodedImageList = new ArrayList<>();
        date_layout = (RelativeLayout) findViewById(R.id.date_layout);
        date_of_br_edittext = (EditText) findViewById(R.id.date_of_br_edittext);
        ic_imge = (CircleImageView) findViewById(R.id.ic_imge);
        pay_imge = (CircleImageView) findViewById(R.id.pay_imge);
        state_layout = (RelativeLayout) findViewById(R.id.state_layout);
        area_layout = (RelativeLayout) findViewById(R.id.area_layout);
        state_edittext = (TextView) findViewById(R.id.state_edittext);
        area_edittext = (TextView) findViewById(R.id.area_edittext);
        ic_image_text = (TextView) findViewById(R.id.ic_image_text);
        pay_image_text = (TextView) findViewById(R.id.pay_image_text);
        email_edittext = (EditText) findViewById(R.id.email_edittext);
        nameEditText = (EditText) findViewById(R.id.typeName_profileInfo);
        tvNext = (ImageView) findViewById(R.id.tvNext);
        // tvNext clicks go to this activity's onClick, which runs the form validation and the
        // final upload.
        tvNext.setOnClickListener(this);
        initProgress("Loading...", true);

        nameEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        msessionmanager = SessionManager.getInstance(ScimboProfileInfoScreen.this);
        // Whenever the name field gains focus, the soft keyboard is opened for it.
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard();
                }
            }
        });

        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        choose_photo = (CircleImageView) findViewById(R.id.selectImage_profileInfo);

        // Prefills the name from the session only when a non-empty name is stored, so a new user
        // starts with a blank field.
        if (msessionmanager.getnameOfCurrentUser() != null && !msessionmanager.getnameOfCurrentUser().isEmpty())
            nameEditText.setText(msessionmanager.getnameOfCurrentUser());
        // The stored picture path is relative, so it is joined to the server base before loading
        // at size 150, with the navigation header icon as the placeholder.
        if (msessionmanager.getUserProfilePic() != null) {
            String imgpath = "https://chat.example/" + msessionmanager.getUserProfilePic();
            if (imgpath != null && !imgpath.isEmpty())
                AppUtils.loadImage(ScimboProfileInfoScreen.this, imgpath, choose_photo, 150, R.drawable.ic_profile_nav_header);
            else
                choose_photo.setImageResource(R.drawable.ic_profile_nav_header);
        }
        // The profile photo only gets its click listener once permissions are granted, either
        // right away here or later through onRequestPermissionsResult.
        checkAndRequestPermissions();

        // date
        date_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseDateOfBirth();
            }
        });

        ic_imge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "2" makes the crop result fill slot 0 of encodedImageList and the IC preview.
                choose_type = "2";
                ChooseImage(choose_type);
            }
        });

        pay_imge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "4" makes the crop result fill slot 1 of encodedImageList and the receipt
                // preview.
                choose_type = "4";
                ChooseImage(choose_type);
            }
        });

        // State
        // state array list
        state_array_list.clear();
        // Each state from the string resource becomes an unselected row; StateSelectAlert later
        // marks at most one row "true".
        String[] state = getResources().getStringArray(R.array.state);
        for (int i = 0; i < state.length; i++) {
            StateSelectPojo state_picker_pojo = new StateSelectPojo();
            state_picker_pojo.setState_name(state[i]);
            state_picker_pojo.setSelected_item("false");
            state_array_list.add(state_picker_pojo);
        }
        state_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateSelectAlert();
            }
        });

        // Area
        area_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Areas exist only after a state has been picked, since StateSelectAlert is the
                // only code that fills area_array_list.
                if (area_array_list.size() > 0) {
                    AreaSelectAlert();
                } else {
                    Toast.makeText(ScimboProfileInfoScreen.this, "First select any one state", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Adds the two image slots, IC at index 0 and payment receipt at index 1, each starting
        // with null bytes and the current empty extension.
        for (int i = 0; i < 2; i++) {
            ImagePojo imagePojo = new ImagePojo();
            imagePojo.setImagebytearray(byteArray);
            imagePojo.setExtension(extension);
            encodedImageList.add(imagePojo);
        }

        // check user status
        String url = "https://chat.example/api/getUserInfo";
        // Shows the progress dialog and asks the server for this user's status;
        // checkStatusListener hides it and may leave this screen.
        checkUserStatus(url);

    }

    // date picker
    private void ChooseDateOfBirth() {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        // The picker opens on today's date; onDateSet writes the chosen date into the field.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog_MinWidth,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // The text reads DD/MM/YYYY. monthOfYear is zero-based, hence
                        // the +1. For example, day 5 with monthOfYear 2 in year 2000 gives
                        // "05/03/2000".
                        String day_string;
                        String month_string;
                        day_string = "" + dayOfMonth;
                        month_string = "" + (monthOfYear + 1);
                        if (dayOfMonth < 10) {
                            day_string = "0" + dayOfMonth;
                        }
                        if ((monthOfYear + 1) < 10) {
                            month_string = "0" + (monthOfYear + 1);
                        }
                        date_of_br_edittext.setText(day_string + "/" + month_string + "/" + year);
                        if (date_of_br_edittext.getText().toString().length() > 0) {
                            date_of_br_edittext.setError(null);
                            // GregorianCalendar takes a zero-based month like the picker, so
                            // monthOfYear is passed unchanged here.
                            userAge = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            // minAdultAge is now minus 18 years, including the current time of
                            // day, while userAge is midnight of the birth date. A birth date
                            // exactly 18 years back therefore lies before the cutoff and passes;
                            // one day later lies after it and shows the age alert.
                            minAdultAge = new GregorianCalendar();
                            minAdultAge.add(Calendar.YEAR, -18);
                            if (minAdultAge.before(userAge)) {
                                AppUtils.errorEdit(ScimboProfileInfoScreen.this, date_of_br_edittext, getResources().getString(R.string.date_age_validation_alert));
                                AppUtils.alert(ScimboProfileInfoScreen.this, getResources().getString(R.string.action_sorry),
                                        getResources().getString(R.string.date_age_validation_alert));
                            }
                        }
                    }
                }, mYear, mMonth, mDay);
        // The background is fully transparent, so only the picker's own layout is drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        datePickerDialog.show();

    }

    // state picker alert
    public void StateSelectAlert() {
        // The dialog is 80 percent of the screen width, for example 864 px on a 1080 px wide
        // screen.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.8);

        LayoutInflater li = LayoutInflater.from(this);
        // category_view and category_dialog are fields shared with AreaSelectAlert; each call
        // replaces them, and the item click dismisses the one created last.
        category_view = li.inflate(R.layout.area_choose_layout, null);
        category_dialog = new Dialog(this);
        category_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        category_dialog.setContentView(category_view);
        // Outside touches do not close the dialog; it closes on an item click, or through the back
        // key, which a Dialog honours by default.
        category_dialog.setCanceledOnTouchOutside(false);
        category_dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        category_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ListView state_List = (ListView) category_view.findViewById(R.id.cat_list);
        TextView txt_title = (TextView) category_view.findViewById(R.id.title_text);
        txt_title.setText("Choose State");
        // The adapter wraps the shared state list itself, so the "true" flag set on a pick is
        // still shown the next time the dialog opens.
        state_adapter = new StateSelectAdapter(this, state_array_list);
        state_List.setAdapter(state_adapter);

        state_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                state_adapter.setselectedindex(position);
                // Clearing first keeps the area list to the newly chosen state only; without it,
                // areas from earlier picks would pile up.
                area_array_list.clear();
                // Single selection: every row flagged "true" is reset before the clicked row is
                // flagged, so exactly one state is marked.
                for (int j = 0; j < state_array_list.size(); j++) {
                    if (state_array_list.get(j).getSelected_item().equalsIgnoreCase("true")) {
                        state_array_list.get(j).setSelected_item("false");
                    }
                }
                state_array_list.get(position).setSelected_item("true");
                state_adapter.notifyDataSetChanged();
                state_edittext.setText(state_array_list.get(position).getState_name());

                // "Selangor" (case ignored) loads the area1 list; every other state shares the
                // area2 list.
                if (state_array_list.get(position).getState_name().equalsIgnoreCase("Selangor")) {
                    String[] area = getResources().getStringArray(R.array.area1);
                    for (int i = 0; i < area.length; i++) {
                        AreaSelectPojo area_picker_pojo = new AreaSelectPojo();
                        area_picker_pojo.setArea_name(area[i]);
                        area_picker_pojo.setSelected_item("false");
                        area_array_list.add(area_picker_pojo);
                    }
                } else {
                    String[] area = getResources().getStringArray(R.array.area2);
                    for (int i = 0; i < area.length; i++) {
                        AreaSelectPojo area_picker_pojo = new AreaSelectPojo();
                        area_picker_pojo.setArea_name(area[i]);
                        area_picker_pojo.setSelected_item("false");
                        area_array_list.add(area_picker_pojo);
                    }

                }
                // Preselects the first area, so the area field is filled as soon as a state is
                // picked; this relies on the loaded array holding at least one entry.
                area_edittext.setText(area_array_list.get(0).getArea_name());
                category_dialog.dismiss();
            }
        });
        category_dialog.show();
    }

    // area picker alert
    public void AreaSelectAlert() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.8);

        LayoutInflater li = LayoutInflater.from(this);
        // Reuses the same list layout as the state dialog, with its own title and adapter over
        // area_array_list.
        category_view = li.inflate(R.layout.area_choose_layout, null);
        category_dialog = new Dialog(this);
        category_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        category_dialog.setContentView(category_view);
        category_dialog.setCanceledOnTouchOutside(false);
        category_dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        category_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ListView area_List = (ListView) category_view.findViewById(R.id.cat_list);
        TextView txt_title = (TextView) category_view.findViewById(R.id.title_text);
        txt_title.setText("Choose Area");
        area_adapter = new AreaSelectAdapter(this, area_array_list);
        area_List.setAdapter(area_adapter);

        area_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                state_adapter.setselectedindex(position);
                // Same single-selection rule as the state list: all "true" flags are cleared, then
                // only the clicked area is flagged.
                for (int j = 0; j < area_array_list.size(); j++) {
                    if (area_array_list.get(j).getSelected_item().equalsIgnoreCase("true")) {
                        area_array_list.get(j).setSelected_item("false");
                    }
                }
                area_array_list.get(position).setSelected_item("true");
                area_adapter.notifyDataSetChanged();
                area_edittext.setText(area_array_list.get(position).getArea_name());
                category_dialog.dismiss();

            }
        });
        category_dialog.show();

    }

    private void initSocketManagerCallback() {
        // All socket events arrive in one callback and are told apart by event name, compared
        // without regard to case.
        mSocketManager = new SocketManager(this, new SocketManager.SocketCallBack() {

            @Override
            public void onSuccessListener(String event, Object... args) {
                final String eventKey = event;

                // Follow-up to the "app/fileUpload" sent by uploadImage. When this event names the
                // current user, the client sends "uploadImage" with the same ImageName and an
                // empty removePhoto.
                if (eventKey.equalsIgnoreCase("app/received")) {
                    try {
                        JSONObject obj = new JSONObject(args[0].toString());
                        String otherUserId = obj.getString("from");
                        String imageName = obj.getString("ImageName");

                        if (otherUserId.equalsIgnoreCase(mCurrentUserId)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("from", mCurrentUserId);
                            jsonObject.put("type", "single");
                            jsonObject.put("ImageName", imageName);
                            jsonObject.put("removePhoto", "");
                            mSocketManager.send(jsonObject, "uploadImage");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (eventKey.equalsIgnoreCase("uploadImage")) {
                    try {
                        JSONObject jsonObject = new JSONObject(args[0].toString());

                        String msg = jsonObject.getString("message");
                        final String from = jsonObject.getString("from");
                        String type = jsonObject.getString("type");

                        // Events for other users or other chat types are ignored, so only this
                        // user's own single upload updates the session and the photo.
                        if (from.equalsIgnoreCase(mCurrentUserId) && type.equalsIgnoreCase("single")) {

                            String filepath = jsonObject.getString("file");
                            // The time in milliseconds is appended as an "id" query, so the stored
                            // URL differs after every upload and an image loader that caches by
                            // URL fetches the new file.
                            filepath += "?id=" + Calendar.getInstance().getTimeInMillis();
                            SessionManager.getInstance(ScimboProfileInfoScreen.this).setUserProfilePic(filepath);

                            hideProgressDialog();
                            // A leading "./" is removed before joining with the base URL:
                            // "./uploads/a.jpg?id=5" becomes base plus "uploads/a.jpg?id=5".
                            // replaceFirst takes a regex whose dot matches any character, but the
                            // startsWith test guarantees the first match is that leading "./".
                            filepath = "https://chat.example/"
                                    + (filepath.startsWith("./") ? filepath.replaceFirst("./", "") : filepath);

                            final String finalImagePath = filepath;
                            // The image load and the toast touch views, so they are posted to the
                            // UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    AppUtils.loadImageSmooth(ScimboProfileInfoScreen.this, finalImagePath, choose_photo, 150, R.drawable.ic_profile_nav_header);

                                    try {
                                        // only show the toast while the screen is visible
                                        if (getWindow().getDecorView().getRootView().isShown())
                                            Toast.makeText(ScimboProfileInfoScreen.this, "Profile Image Successfully Updated", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Log.e(TAG, "run: ", e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (eventKey.equalsIgnoreCase("changeName")) {
                    try {
                        JSONObject obj = new JSONObject(args[0].toString());
                        String err = obj.getString("err");
                        // The name change counts as done only when err is the string "0" and the
                        // reply is for the current user; then the session is updated and the next
                        // screen opens.
                        if (err.equals("0")) {
                            if (obj.getString("from").equalsIgnoreCase(mCurrentUserId)) {
                                goBackupRestoreScreen();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (eventKey.equalsIgnoreCase("connect")) {
                    // Every "connect" event, a reconnect included, sends create_user again for the
                    // current user.
                    createUser();
                }
            }
        });
    }

    private void createUser() {

        JSONObject obj = new JSONObject();
        try {
            // The create_user payload is fixed apart from the id: mode "phone" and chat_type
            // "single".
            obj.put("_id", mCurrentUserId);
            obj.put("mode", "phone");
            obj.put("chat_type", "single");
            mSocketManager.send(obj, "create_user");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkAndRequestPermissions() {
        // Before Android 6.0 permissions are granted at install time, so the photo picker is
        // enabled without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            myPermissionConstantsArrayList = new ArrayList<>();
            myPermissionConstantsArrayList.add(ScimboPermissionValidator.Constants.PERMISSION_CAMERA);
            myPermissionConstantsArrayList.add(ScimboPermissionValidator.Constants.PERMISSION_READ_EXTERNAL_STORAGE);
            myPermissionConstantsArrayList.add(ScimboPermissionValidator.Constants.Record_setting);
            myPermissionConstantsArrayList.add(ScimboPermissionValidator.Constants.PERMISSION_WRITE_EXTERNAL_STORAGE);

            // onPermissionGranted runs here only when checkPermission reports true; otherwise the
            // listener is set later from onRequestPermissionsResult for
            // REQUEST_CODE_PERMISSION_MULTIPLE.
            if (!ScimboPermissionValidator.checkPermission(ScimboProfileInfoScreen.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {
            } else {
                onPermissionGranted();
            }
        } else
            onPermissionGranted();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Paired with the restore in onCreate, under the same "ImageUri" key.
        savedInstanceState.putString("ImageUri", cameraImageUri.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The socket opened in onCreate is closed with the screen, however it is left.
        mSocketManager.disconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_MULTIPLE:
                // Only index 0 is inspected, so the outcome follows the first permission in the
                // request list. An empty result array, which Android delivers when the request is
                // interrupted, skips onPermissionResult entirely.
                if (grantResults.length > 0) {
                    if (permissions.length > 0) {
                        String permission = permissions[0];
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            isDeniedRTPs = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // After a denial, a false rationale result means Android will no
                                // longer show the prompt, for example after "don't ask again",
                                // which onPermissionResult answers with the denied dialog.
                                showRationaleRTPs = shouldShowRequestPermissionRationale(permission);
                            }
                        }
                    }
                    onPermissionResult();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Three outcomes: denied with no rationale shows the permission-denied dialog; denied with a
     * rationale asks again; not denied enables the photo picker.
     */
    private void onPermissionResult() {

        if (isDeniedRTPs) {
            if (!showRationaleRTPs) {
                ScimboDialogUtils.showPermissionDeniedDialog(ScimboProfileInfoScreen.this);
            } else {
                // The flag is reset before asking again, so a grant on the next round reaches
                // onPermissionGranted instead of being treated as a denial.
                isDeniedRTPs = false;
                ScimboPermissionValidator.checkPermission(ScimboProfileInfoScreen.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE);
            }
        } else {
            onPermissionGranted();
        }
    }

    /**
     * Until this runs, taps on the profile photo do nothing, since it has no click listener.
     */
    private void onPermissionGranted() {
        choose_photo.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Returning true keeps the options menu enabled even though no items are inflated here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void loadNext() {
        // A name made only of spaces counts as empty, because it is trimmed before the length
        // check.
        if (nameEditText.getText().toString().trim().length() > 0) {

            final Dialog dialog = new Dialog(ScimboProfileInfoScreen.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_verificationcode);

            AvnNextLTProDemiTextView enterchat = (AvnNextLTProDemiTextView) dialog.findViewById(R.id.enterchat);
            dialog.setCanceledOnTouchOutside(false);
            // The confirmation dialog cannot be dismissed by back or outside touches; its
            // enterchat button starts the upload and then closes it.
            dialog.setCancelable(false);
            dialog.show();

            enterchat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadDataToServer();
                    dialog.dismiss();
                }
            });
        } else
            Toast.makeText(this, "Please enter name", Toast.LENGTH_SHORT).show();
    }

    private void uploadDataToServer() {
        final String name = nameEditText.getText().toString().trim();
        // changeName is sent only when the trimmed name differs from the stored one. The progress
        // dialog then stays until the "changeName" reply leads to goBackupRestoreScreen; an
        // unchanged name moves on at once.
        if (!SessionManager.getInstance(ScimboProfileInfoScreen.this).getnameOfCurrentUser().equals(name)) {
            showProgressDialog();
            JSONObject obj = new JSONObject();
            try {
                obj.put("from", mCurrentUserId);
                obj.put("name", name);
                mSocketManager.send(obj, "changeName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            goBackupRestoreScreen();
        }
    }

    private void goBackupRestoreScreen() {
        // The socket is closed before leaving, because the next screen is launched from here.
        mSocketManager.disconnect();
        SessionManager session = SessionManager.getInstance(ScimboProfileInfoScreen.this);
        session.setnameOfCurrentUser(nameEditText.getText().toString());
        session.IsprofileUpdate(true);
        // A login count of "0" marks the backup as restored and opens the home screen; any other
        // count opens the backup-restore screen.
        if (session.getLoginCount().equalsIgnoreCase("0")) {
            session.IsBackupRestored(true);
            ActivityLauncher.launchHomeScreen(ScimboProfileInfoScreen.this);
        } else {
            ActivityLauncher.launchBackUpRestoreScreen(ScimboProfileInfoScreen.this);
        }
    }

    private void uploadImage(String filePath) {
        showProgressDialog();
        final String myId = SessionManager.getInstance(ScimboProfileInfoScreen.this).getCurrentUserID();
        // The upload is always named by user id plus ".jpg", for example "abc123.jpg", so each new
        // photo replaces the previous one under the same name.
        final String IMAGE_NAME = myId.concat(".jpg");

        try {
            File file = new File(filePath);
            // The buffer is sized from file.length(), cast to int, and the whole file is put into
            // one JSON message.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream fs = new FileInputStream(file);
            fs.read(buffer);
            fs.close();
            JSONObject obj = new JSONObject();

            // The file goes in a single "app/fileUpload" message with bufferAt 0 and FileEnd 1;
            // the "app/received" event in initSocketManagerCallback continues the flow.
            obj.put("ImageName", IMAGE_NAME);
            obj.put("buffer", buffer);
            obj.put("bufferAt", 0);
            obj.put("from", myId);
            obj.put("uploadType", "single");
            obj.put("removePhoto", "");
            obj.put("FileEnd", 1);
            mSocketManager.send(obj, "app/fileUpload");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Choose Image
    private void ChooseImage(String type) {
        hideKeyboard();

        // Label order fixes the item index: 0 is the camera and 1 is the gallery, matching the
        // switch cases below.
        List<MultiTextDialogPojo> labelList = new ArrayList<>();
        MultiTextDialogPojo multiTextDialogPojo = new MultiTextDialogPojo();
        multiTextDialogPojo.setImageResource(R.drawable.blue_camera);
        multiTextDialogPojo.setLabelText("Take Image From Camera");
        labelList.add(multiTextDialogPojo);
        multiTextDialogPojo = new MultiTextDialogPojo();
        multiTextDialogPojo.setImageResource(R.drawable.gallery);
        multiTextDialogPojo.setLabelText("Add Image From Gallery");
        labelList.add(multiTextDialogPojo);
        CustomMultiTextItemsDialog customMultiTextItemsDialog = new CustomMultiTextItemsDialog();
        customMultiTextItemsDialog.setTitleText("Profile Picture");
        customMultiTextItemsDialog.setNegativeButtonText("Cancel");
        customMultiTextItemsDialog.setLabelsList(labelList);
        customMultiTextItemsDialog
                .setDialogItemClickListener(new CustomMultiTextItemsDialog.DialogItemClickListener() {
                    @Override
                    public void onDialogItemClick(int which) {
                        switch (which) {
                            case 0: {
                                Intent intent = null;
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                    StrictMode.setVmPolicy(builder.build());
                                }
                                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                // The camera writes to a timestamp-named file in the public
                                // Pictures directory; cameraImageUri keeps its location for
                                // onActivityResult.
                                File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), createCameraImageFileName());
                                cameraImageUri = Uri.fromFile(image);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                                intent.putExtra("android.intent.extras.CAMERA_FACING", 1); // Use
                                // front
                                // camera
                                startActivityForResult(intent, REQUEST_CODE_CAMERA);
                                break;
                            }

                            case 1: {
                                Intent libraryIntent = new Intent(Intent.ACTION_PICK);
                                libraryIntent.setType ("image/*");
                                startActivityForResult(libraryIntent,
                                        REQUEST_CODE_GALLERY);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
        customMultiTextItemsDialog
                .show(getSupportFragmentManager(), "Profile Pic");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result is read from cameraImageUri rather than from data, since the output
        // location was chosen before launch.
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                String imgPath = FileUtils.getPath(this, cameraImageUri);
                if (imgPath != null) {
                    // The extension is the part after the last dot: "/Pictures/shot.jpg" splits
                    // into "/Pictures/shot" and "jpg". A path with no dot yields the whole path.
                    String[] str = imgPath.split("\\.");
                    extension = str[str.length - 1];
                    System.out.println("------File extention---srt--" + extension);
                }
                // The crop starts even when no file path could be resolved, because the crop works
                // from the Uri itself.
                beginCrop(cameraImageUri);
            } else if (resultCode != RESULT_CANCELED) {
                Toast.makeText(this, "Sorry! Failed to capture image",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            if (resultCode == RESULT_OK) {
                // A null data intent is ignored, so nothing is cropped and the form keeps its
                // previous images.
                if (data != null) {
                    Uri pickedImageUri = data.getData();
                    final String pkimgpth = pickedImageUri.getPath();
                    String s = FileUtils.getPath(this, pickedImageUri);
                    if (s != null) {
                        String[] str = s.split("\\.");
                        extension = str[str.length - 1];
                        System.out.println("------File extention---srt--" + extension);
                    }
                    beginCrop(pickedImageUri);
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            final Uri croppedUri = Crop.getOutput(data);
            String pkimgpth = croppedUri.getPath();
            try {
                final String s = FileUtils.getPath(this, croppedUri);
                System.out.println("---cropped img-URI---path----------srt-" + s);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmg = BitmapFactory.decodeFile(pkimgpth,
                        options);
                Bitmap alignBitmap = ScimboImageUtils.getAlignedBitmap(bmg, pkimgpth);
                finalPic = alignBitmap;

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Every crop result is re-encoded as JPEG at quality 70, so the stored bytes are
                // JPEG whatever the source extension was.
                finalPic.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byteArray = stream.toByteArray();

                // choose_type routes the result: "2" fills slot 0 and the IC preview, "4" fills
                // slot 1 and the receipt preview. Anything else, including "", shows the profile
                // photo and uploads the cropped file over the socket.
                if (choose_type.equalsIgnoreCase("2")) {
                    if (encodedImageList.size() > 0) {
                        encodedImageList.get(0).setImagebytearray(byteArray);
                        ic_image_text.setError(null);
                    }
                    ic_imge.setImageBitmap(alignBitmap);
                } else if (choose_type.equalsIgnoreCase("4")) {
                    if (encodedImageList.size() > 0) {
                        encodedImageList.get(1).setImagebytearray(byteArray);
                        pay_image_text.setError(null);
                    }
                    pay_imge.setImageBitmap(alignBitmap);
                } else {
                    choose_photo.setImageBitmap(alignBitmap);
                    // The socket upload reads the crop output file from disk, not the quality-70
                    // bytes in byteArray.
                    uploadImage(pkimgpth);
                }
                System.out.println("Image Size" + encodedImageList.size());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, overwriting the
        // previous one. asSquare keeps a 1:1 ratio, and the result returns with Crop.REQUEST_CROP.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            choose_photo.setImageURI(Crop.getOutput(result));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectImage_profileInfo:
                // Resetting choose_type to "" sends the crop result to the profile-photo branch,
                // which uploads it at once.
                choose_type = "";
                ChooseImage(choose_type);
                break;
            case R.id.tvNext:

                // Checks run in order, and only the first failing field gets an error, so fixing
                // one field may reveal the next.
                if (nameEditText.getText().toString().equalsIgnoreCase("")) {
                    nameEditText.setError("Please enter the name");
                } else if (encodedImageList.get(0).getImagebytearray() == null) {
                    ic_image_text.setError("Please upload the image");
                } else if (encodedImageList.get(1).getImagebytearray() == null) {
                    pay_image_text.setError("Please upload the image");
                } else if (date_of_br_edittext.getText().toString().equalsIgnoreCase("")) {
                    date_of_br_edittext.setError("Please select the date");
                } else if (userAge != null && minAdultAge.before(userAge)) {
                    date_of_br_edittext.setError(getString(R.string.date_age_validation_alert));
                } else if (email_edittext.getText().toString().equalsIgnoreCase("")) {
                    email_edittext.setError("Please enter the email");
                } else if (!AppUtils.isValidEmail(email_edittext.getText().toString())) {
                    email_edittext.setError("Please enter the valid email");
                } else if (state_edittext.getText().toString().equalsIgnoreCase("")) {
                    state_edittext.setError("Please select the state");
                } else if (area_edittext.getText().toString().equalsIgnoreCase("")) {
                    area_edittext.setError("Please select the area");
                } else {
                    // Only a form that passes every check reaches the multipart upload.
                    String url = "https://chat.example/api/updateuser";
                    uploadUserImage(url);

                }
                break;

        }
    }

    private String createCameraImageFileName() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return timeStamp + ".jpg";
    }

    // check user status on server
    private void checkUserStatus(String url) {
        // The progress dialog stays until checkStatusListener reports success or an error.
        showProgressDialog();
        HashMap<String, String> params = new HashMap<String, String>();
        // The server looks up the status by user id. The result arrives in checkStatusListener.
        params.put("userId", mCurrentUserId);

        new ServiceRequest(this).makeServiceRequest(url, Request.Method.POST, params, checkStatusListener);
    }

    ServiceRequest.ServiceListener checkStatusListener = new ServiceRequest.ServiceListener() {
        @Override
        public void onCompleteListener(String result) {
            System.out.println("-------------  response-----------------" + result);
            Gson gson = new GsonBuilder().create();
            // The whole reply is parsed into UserStatusData, and only user_active_status decides
            // which branch runs.
            UserStatusData userStatusData = gson.fromJson(result, UserStatusData.class);
            int user_active_status = userStatusData.getUser_active_status();
            // Status 0 just hides the progress and leaves the form open to fill in; status 1 shows
            // the approval-wait dialog, whose OK closes the app.
            if (user_active_status == 0) {
                hideProgressDialog();
            } else if (user_active_status == 1) {
                hideProgressDialog();
                showAlertForCheckingStatus();
            } else {
                // Any other status copies the stored profile fields into the session, marks the
                // profile as updated and opens the home screen.
                try {
                    SessionManager session = SessionManager.getInstance(ScimboProfileInfoScreen.this);

                    session.setnameOfCurrentUser(userStatusData.getName());

                    session.setKeyProfilePic(userStatusData.getIC_image());
                    session.setKeyPaymentPic(userStatusData.getPayment_Receipt());
                    session.setKey_userArea(userStatusData.getArea());
                    session.setKeyUserStat(userStatusData.getState());
                    session.setKeyUserDob(userStatusData.getDOB());
                    session.setKeyUserMailid(userStatusData.getEmail());
                    session.IsprofileUpdate(true);

                    hideProgressDialog();
                    ActivityLauncher.launchHomeScreen(ScimboProfileInfoScreen.this);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onErrorListener(int result) {
            // A failed status request hides the progress and shows the check-internet dialog; the
            // form stays on screen behind it.
            hideProgressDialog();
            ScimboDialogUtils.showCheckInternetDialog(ScimboProfileInfoScreen.this);
        }
    };

    // check status alert
    private void showAlertForCheckingStatus() {
        try {
            final Dialog dialog = new Dialog(ScimboProfileInfoScreen.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            // Reuses the verification code layout, hiding its title and setting the button to "OK"
            // and the subtitle to the approval message.
            dialog.setContentView(R.layout.dialog_verificationcode);

            AvnNextLTProDemiTextView enterchat = (AvnNextLTProDemiTextView) dialog.findViewById(R.id.enterchat);
            enterchat.setText("OK");
            AvnNextLTProDemiTextView title = (AvnNextLTProDemiTextView) dialog.findViewById(R.id.title);
            title.setVisibility(View.GONE);
            AvnNextLTProDemiTextView textView = (AvnNextLTProDemiTextView) dialog.findViewById(R.id.subtitle);
            textView.setText("Please wait for an while before the admin approves your account");

            dialog.setCanceledOnTouchOutside(false);
            // The dialog cannot be cancelled, so the only way out is OK, and finishAffinity then
            // finishes this activity and every activity below it in the task.
            dialog.setCancelable(false);
            if (!dialog.isShowing()) dialog.show();

            enterchat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) dialog.dismiss();
                    finishAffinity();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "showAlertForCheckingStatus: ", e);
        }
    }

    // upload user profile info and images to server
    private void uploadUserImage(String url) {

        // The loading dialog is stored in the field, so the success and error listeners below can
        // dismiss it.
        dialog = new Dialog(ScimboProfileInfoScreen.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView loadingTV = (TextView) dialog.findViewById(R.id.custom_loading_textview);
        loadingTV.setText("Loading");

        // Any response Volley treats as a success, whatever its body, leads to the approval-wait
        // dialog, which closes the app on OK.
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                dialog.dismiss();
                System.out.println("------------- image response-----------------" + response.data);
                String result = new String(response.data);
                System.out.println("-------------  response-----------------" + result);
                showAlertForCheckingStatus();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = "Unknown error";
                // Without a response body, the error is named by its exact class: TimeoutError or
                // NoConnectionError; any other class keeps "Unknown error".
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String(networkResponse.data);
                    // A body that is not JSON, or lacks "status" or "message", throws here and
                    // leaves "Unknown error". Otherwise the message is combined with the code, so
                    // a 401 with message "Expired" gives "Expired Please login again".
                    try {
                        JSONObject response = new JSONObject(result);
                        String status = response.getString("status");
                        String message = response.getString("message");

                        Log.e("Error Status", status);
                        Log.e("Error Message", message);

                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = message + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = message + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = message + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The error text is only written to the log; the user sees only the loading dialog
                // closing.
                Log.i("Error", errorMessage);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The text fields are read when Volley builds the request body, not when
                // uploadUserImage is called, together with the stored user id.
                Map<String, String> params = new HashMap<>();
                String Name = nameEditText.getText().toString();
                String DOB = date_of_br_edittext.getText().toString();
                String Email = email_edittext.getText().toString();
                String State = state_edittext.getText().toString();
                String Area = area_edittext.getText().toString();

                params.put("Name", Name);
                params.put("DOB", DOB);
                params.put("Email", Email);
                params.put("State", State);
                params.put("Area", Area);
                params.put("userId", mCurrentUserId);

                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // Each image part is added only if its slot holds bytes. The bytes are always
                // JPEG (re-encoded after the crop), so both parts are named ".jpg".
                if (encodedImageList.get(0).getImagebytearray() != null) {
                    params.put("IC_image", new DataPart("IC_image.jpg", encodedImageList.get(0).getImagebytearray()));
                }
                if (encodedImageList.get(1).getImagebytearray() != null) {
                    params.put("Payment_Receipt", new DataPart("Payment_Receipt.jpg", encodedImageList.get(1).getImagebytearray()));
                }
                return params;
            }
        };

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 60-second timeout, one retry and the default backoff multiplier.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off, so a retry or a later submit always reaches the server.
        multipartRequest.setShouldCache(false);
        // The request runs on the shared CoreController queue; its listeners are called back on
        // the main thread, as Volley does by default.
        CoreController.getInstance().addToRequestQueue(multipartRequest);
    }
}
