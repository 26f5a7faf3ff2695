/*
 * Shows and edits the signed-in user's profile: onResume fills the text fields from
 * SessionManager, and onCreate loads the profile, IC and payment images from the server prefix
 * plus the paths stored in the session. Tapping an image opens a camera/gallery dialog; whichever
 * source is picked, the result goes through beginCrop, and the crop result in onActivityResult is
 * routed by the shared choose_type field. For "0" and "1" the JPEG bytes go into a slot of
 * encodedImageList and updateUserImage posts a multipart form. For any other value the profile
 * picture goes through FileUploadDownloadManager, whose reply comes back as an EventBus event to
 * onMessageEvent. Events reach this screen only between onStart and onStop, and choose_type must
 * be set before a picker is launched because the crop result reads it later.
 */
package com.chat.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.chat.android.app.dialog.CustomMultiTextItemsDialog;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.utils.ConnectivityInfo;
import com.chat.android.app.widget.AvnNextLTProDemiTextView;
import com.chat.android.app.widget.AvnNextLTProRegTextView;
import com.chat.android.app.widget.CircleImageView;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.CoreController;
import com.chat.android.core.Session;
import com.chat.android.core.SessionManager;
import com.chat.android.core.message.PictureMessage;
import com.chat.android.core.model.ImagePojo;
import com.chat.android.core.model.MultiTextDialogPojo;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.model.UserStatusData;
import com.chat.android.core.scimbohelperclass.ScimboImageUtils;
import com.chat.android.core.service.VolleyMultipartRequest;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import life.knowledge4.videotrimmer.utils.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the four edit buttons (mail, DOB, state, area) can share one
 * handler, onClick, which sends each of them to the same details page.
 */
public class UserProfile extends CoreActivity implements View.OnClickListener {

    private static final String TAG = "UserProfile";
    /**
     * Request code sent with the camera and storage permission request made by requestPermission.
     */
    private static final int STATUS_RUNTIME_PERMISSION_CODE = 10;
    /**
     * These request codes are what onActivityResult dispatches on, in order, so they must stay
     * distinct from each other and from Crop.REQUEST_CROP.
     */
    private final int GALLERY_REQUEST_CODE = 1;
    private final int CAMERA_REQUEST_CODE = 2;
    private final int CHANGE_UNAME = 5;
    Session session;
    /**
     * Holds the last cropped and aligned bitmap, the one that was JPEG-encoded into byteArray.
     */
    Bitmap finalPic = null;
    private CircleImageView profile, ic_image, payment_image;
    private ImageButton ibProfilePic, editStatus, editMail, editDob, editState, editArea;
    private ImageView backimg_uprofile;
    private AvnNextLTProRegTextView Status, phonenumber, usermessage;
    private AvnNextLTProDemiTextView notification_actionbar_1, Username, Mail, Dob, State, Area;
    private String mCurrentUserId;
    /**
     * File URI the camera app writes its photo to. It is saved in onSaveInstanceState and restored
     * in onCreate, so the CAMERA result can still find the file if the activity was recreated
     * while the camera was open.
     */
    private Uri cameraImageUri;
    /**
     * Lets anonymous listeners pass the activity where a plain "this" would refer to the listener
     * itself.
     */
    final Context context = this;
    /**
     * Always two slots after onCreate: index 0 holds the IC image bytes and index 1 the payment
     * receipt bytes. A slot stays null until a crop fills it.
     */
    ArrayList<ImagePojo> encodedImageList;
    private byte[] byteArray = null;
    /**
     * Text after the last dot in the picked file's path. It is set and logged in onActivityResult.
     */
    private String extension = "";
    /**
     * "0" means the IC image, "1" the payment image, and "" the profile picture. A click handler
     * writes it before a picker opens, and the crop result reads it to pick the upload path.
     */
    String choose_type="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        SessionManager.getInstance(this).getCurrentUserID();


        // The key "ImageUri" must match the one written in onSaveInstanceState. On a fresh start
        // Uri.parse("") gives a non-null empty Uri, so the toString call when saving state cannot
        // hit null.
        if (savedInstanceState != null) {
            cameraImageUri = Uri.parse(savedInstanceState.getString("ImageUri"));
        } else {
            cameraImageUri = Uri.parse("");
        }
        encodedImageList = new ArrayList<>();
        // Both slots start with byteArray still null and extension "", so getByteData adds no file
        // part for a slot until a crop has filled it.
        for (int i =0;i<2;i++){
            ImagePojo imagePojo=new ImagePojo();
            imagePojo.setImagebytearray(byteArray);
            imagePojo.setExtension(extension);
            encodedImageList.add(imagePojo);
        }
        profile = findViewById(R.id.userprofile1);
        ic_image = findViewById(R.id.ic_imge);
        payment_image = findViewById(R.id.pay_imge);
        ibProfilePic = findViewById(R.id.ibProfilePic);
        Status = findViewById(R.id.statustextview2);
        Username = findViewById(R.id.username2);
        Mail = findViewById(R.id.mail_id);
        Dob = findViewById(R.id.dob);
        State = findViewById(R.id.state);
        Area = findViewById(R.id.area);
        usermessage = findViewById(R.id.usermessage);
        editStatus = findViewById(R.id.editStatus);
        editMail = findViewById(R.id.editMail);
        editDob = findViewById(R.id.editDob);
        editState = findViewById(R.id.editState);
        editArea = findViewById(R.id.editArea);
        backimg_uprofile = findViewById(R.id.backarrow_userprofile);
        phonenumber = findViewById(R.id.contactnumber);
        notification_actionbar_1 = (AvnNextLTProDemiTextView) findViewById(R.id.notification_actionbar_1);

        getSupportActionBar().hide();

        backimg_uprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        SessionManager sessionManager = SessionManager.getInstance(this);
        mCurrentUserId = sessionManager.getCurrentUserID();
        String userprofileImage = sessionManager.getUserProfilePic();
        Log.d("Whatsup Image Url", sessionManager.getUserProfilePic() + " " + userprofileImage);
        // An empty stored status leaves the layout text in place; onResume then sets the status
        // again from the session.
        if (!SessionManager.getInstance(this).getcurrentUserstatus().isEmpty()) {
            Status.setText(SessionManager.getInstance(UserProfile.this).getcurrentUserstatus());
        }


        // Each stored image path is appended to the server prefix, for example "uploads/u1.jpg"
        // becomes prefix + "uploads/u1.jpg".
        AppUtils.loadImage(this, "https://server.example/".concat(SessionManager.getInstance(this).getUserProfilePic()), profile);
        AppUtils.loadImage(this, "https://server.example/".concat(SessionManager.getInstance(this).getKeyProfilePic()), ic_image);
        AppUtils.loadImage(this, "https://server.example/".concat(SessionManager.getInstance(this).getKeyPaymentPic()), payment_image);

        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String userprofileImage = SessionManager.getInstance(UserProfile.this).getUserProfilePic();
                // Zoom opens only when a picture is stored. The path must be non-empty, and the
                // text before the first "id=" must not be "?". For example "?id=123" splits to
                // ["?", "123"] and is skipped, while "uploads/u1.jpg?id=123" gives
                // "uploads/u1.jpg?" and opens ImageZoom.
                if (!userprofileImage.split("id=")[0].equalsIgnoreCase("?") && !userprofileImage.equalsIgnoreCase("")) {
                    Intent in = new Intent(UserProfile.this, ImageZoom.class);
                    in.putExtra("ProfilePath", userprofileImage);
                    startActivity(in);
                }


            }
        });

        ic_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set before the dialog opens so the later crop result fills slot 0 and uploads
                // the IC image.
                choose_type="0";
                ChooseImage(choose_type);


            }
        });

        payment_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choose_type="1";
                ChooseImage(choose_type);


            }
        });


        initProgress("Loading...", true);
        ibProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the type sends the crop result to uploadImage, the profile-picture
                // path, and not to a slot.
                choose_type = "";
                String userprofileImage = SessionManager.getInstance(UserProfile.this).getUserProfilePic();
                String[] img = userprofileImage.split("id=");
                List<MultiTextDialogPojo> labelsList = new ArrayList<>();
                MultiTextDialogPojo multiTextDialogPojo = new MultiTextDialogPojo();
                multiTextDialogPojo.setImageResource(R.drawable.blue_camera);
                multiTextDialogPojo.setLabelText("Take Image From Camera");
                labelsList.add(multiTextDialogPojo);
                multiTextDialogPojo = new MultiTextDialogPojo();
                multiTextDialogPojo.setImageResource(R.drawable.gallery);
                multiTextDialogPojo.setLabelText("Add Image From Gallery");
                labelsList.add(multiTextDialogPojo);
                // Uses the same "has a picture" test as the zoom handler. The remove option is
                // added as the third entry, so dialog positions 0, 1 and 2 line up with the switch
                // cases below.
                if (!img[0].equalsIgnoreCase("?") && !userprofileImage.equalsIgnoreCase("")) {
                    multiTextDialogPojo = new MultiTextDialogPojo();
                    multiTextDialogPojo.setImageResource(R.drawable.gallery);
                    multiTextDialogPojo.setLabelText("Remove Profile picture");
                    labelsList.add(multiTextDialogPojo);
                }
                CustomMultiTextItemsDialog customMultiTextItemsDialog = new CustomMultiTextItemsDialog();
                customMultiTextItemsDialog.setTitleText("Profile Picture");
                customMultiTextItemsDialog.setNegativeButtonText("Cancel");
                customMultiTextItemsDialog.setLabelsList(labelsList);
                customMultiTextItemsDialog.setDialogItemClickListener(new CustomMultiTextItemsDialog.DialogItemClickListener() {
                    @Override
                    public void onDialogItemClick(int position) {
                        switch (position) {
                            case 0: {
                                // Camera capture needs both camera and storage permissions
                                if (checkCameraPermission() && checkWriteExternalStoragePermission()) {
                                    if (Build.VERSION.SDK_INT > 23) {
                                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                        StrictMode.setVmPolicy(builder.build());
                                    }
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The photo goes to a timestamp-named file in the public
                                    // Pictures folder; the CAMERA_REQUEST_CODE branch later reads
                                    // it back through cameraImageUri.
                                    File file = new File(Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES), createCameraImageFileName());
                                    cameraImageUri = Uri.fromFile(file);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                                    // The value 1 matches Camera.CameraInfo.CAMERA_FACING_FRONT,
                                    // asking the camera app to open on the front camera if it
                                    // honours this extra.
                                    cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                    startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                                } else {
                                    // The camera is not started in this pass; choosing the camera
                                    // option again after granting opens it.
                                    requestPermission();
                                }
                                break;
                            }
                            case 1: {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                startActivityForResult(intent, GALLERY_REQUEST_CODE);
                                break;
                            }
                            case 2: {

                                // Removal is done by the upload manager with its remove flag set.
                                // Its reply reaches onMessageEvent's "uploadImage" branch, which
                                // reads a removePhoto field and hides the progress dialog shown
                                // here.
                                if (ConnectivityInfo.isInternetConnected(getApplication())) {
                                    FileUploadDownloadManager mFileUploadDownloadManager = new FileUploadDownloadManager(context);
                                    mFileUploadDownloadManager.setRemovePhoto(true);
                                    mFileUploadDownloadManager.updatePropic(EventBus.getDefault());
                                    showProgressDialog();
                                } else {
                                    Toast.makeText(UserProfile.this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                                }

                                break;
                            }
                        }
                    }
                });
                customMultiTextItemsDialog.show(getSupportFragmentManager(), "Profile Pic");
            }
        });

        editStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the name editor with the current on-screen name; its result comes back
                // under CHANGE_UNAME.
                Intent cIntent = new Intent(UserProfile.this, ChangeNameScreen.class);
                cIntent.putExtra("name", Username.getText().toString());
                startActivityForResult(cIntent, CHANGE_UNAME);
            }
        });

        Status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here Status.class names an activity class, not the Status text-view field,
                // because Java resolves a name before ".class" as a type.
                Intent cIntent = new Intent(getApplicationContext(), Status.class);
                startActivity(cIntent);
            }
        });
        phonenumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // All four buttons are routed through this activity's onClick.
        editMail.setOnClickListener(this);
        editDob.setOnClickListener(this);
        editState.setOnClickListener(this);
        editArea.setOnClickListener(this);

        // Runs after the listeners are set, so an image shared into this screen goes straight to
        // cropping.
        initProfilePicData();
    }

    /**
     * The granted or denied result comes back under STATUS_RUNTIME_PERMISSION_CODE.
     */
    private void requestPermission() {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, STATUS_RUNTIME_PERMISSION_CODE);
    }

    private boolean checkWriteExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void initProfilePicData() {
        // Only an ATTACH_DATA launch that carries both an action and data is handled. choose_type
        // is still "" here, so the crop result is uploaded as the profile picture.
        if (getIntent().getAction() != null && getIntent().getData() != null) {
            if (getIntent().getAction().equalsIgnoreCase("android.intent.action.ATTACH_DATA")) {
                String mFilePath = getIntent().getData().getPath();
                // When the URI has no path, the file path is looked up through MediaStore.
                if (mFilePath == null) {
                    mFilePath = getRealFilePath(getIntent());
                }
                if (mFilePath != null && !mFilePath.equals(""))
                    beginCrop(getIntent().getData());
            }
        }
    }

    private String getRealFilePath(Intent intent) {
        // A document id such as "image:42" splits on ":" into "42", which is then matched against
        // the media _ID column. An id without a colon has no element [1], so the URI must be a
        // documents-provider image URI.
        String id = DocumentsContract.getDocumentId(intent.getData()).split(":")[1];
        String[] column = {MediaStore.Images.Media.DATA};
        String sel = MediaStore.Images.Media._ID + "=?";
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
        // Stays "" when no row matches, and initProfilePicData treats "" as no file.
        String filePath = "";
        int columnIndex = cursor.getColumnIndex(column[0]);
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    /**
     * Names have one-second resolution, so two captures in the same second get the same name and
     * the second overwrites the first file.
     */
    private String createCameraImageFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = dateFormat.format(new Date());
        return timestamp + ".jpg";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Persists the URI the pending camera capture writes to, so it can be restored in
        // onCreate.
        savedInstanceState.putString("ImageUri", cameraImageUri.toString());
    }
    /**
     * Builds the camera/gallery dialog for the IC or payment image; the caller must already have
     * set choose_type. Position 0 launches the camera directly and position 1 the gallery, and
     * both results come back through onActivityResult.
     */
    private void ChooseImage(String choosetype) {
        // Hide the keyboard if it is showing
        hideKeyboard();
        //Creating list of labels and icons
        List<MultiTextDialogPojo> labelsList = new ArrayList<>();
        //Adding Camera
        MultiTextDialogPojo multiTextDialogPojo = new MultiTextDialogPojo();
        multiTextDialogPojo.setImageResource(R.drawable.blue_camera);
        multiTextDialogPojo.setLabelText("Take Image From Camera");
        labelsList.add(multiTextDialogPojo);
        //Adding Gallery
        multiTextDialogPojo = new MultiTextDialogPojo();
        multiTextDialogPojo.setImageResource(R.drawable.gallery);
        multiTextDialogPojo.setLabelText("Add Image From Gallery");
        labelsList.add(multiTextDialogPojo);
        //Displaying dialog
        CustomMultiTextItemsDialog customMultiTextItemsDialog = new CustomMultiTextItemsDialog();
        // Only "0" gets the icon title; any other value, including "1", is titled as the payment
        // picture.
        if(choosetype.equals("0")) {
            customMultiTextItemsDialog.setTitleText("Icon Image");
        }else{
            customMultiTextItemsDialog.setTitleText("Payment Picture");

        }
        customMultiTextItemsDialog.setNegativeButtonText("Cancel");
        customMultiTextItemsDialog.setLabelsList(labelsList);
        customMultiTextItemsDialog.setDialogItemClickListener(new CustomMultiTextItemsDialog.DialogItemClickListener() {
            @Override
            public void onDialogItemClick(int position) {
                switch (position) {
                    case 0: {
                        if (Build.VERSION.SDK_INT > 23) {
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                        }
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), createCameraImageFileName());
                        cameraImageUri = Uri.fromFile(file);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, GALLERY_REQUEST_CODE);
                        break;
                    }
                }
            }
        });
        customMultiTextItemsDialog.show(getSupportFragmentManager(), "Profile Pic");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The gallery returns the picked image's URI in the result intent's data.
        if (requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    final Uri selectedImageUri = intent.getData();
                    String filefullpath = FileUtils.getPath(UserProfile.this, selectedImageUri);

                    if (filefullpath != null) {

                        // The extension is taken after the last dot: "/sdcard/DCIM/a.b.jpg" splits
                        // into ["/sdcard/DCIM/a", "b", "jpg"] and gives "jpg". A path with no dot
                        // yields the whole path.
                        String[] pathParts = filefullpath.split("\\.");

                        extension = pathParts[pathParts.length - 1];

                        System.out.println("------File extention---srt--" + extension);
                    }
                    // Cropping only starts when online because every crop result leads to an
                    // upload; when offline a toast is shown and the selection is dropped.
                    if (ConnectivityInfo.isInternetConnected(getApplication())) {

                        beginCrop(selectedImageUri);
                    } else {
                        Toast.makeText(UserProfile.this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                    }

                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(this, "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to EXTRA_OUTPUT and returns no data here, so the image is
                // found through cameraImageUri, which was set before the camera was launched.
                String filefullpath = FileUtils.getPath(UserProfile.this, cameraImageUri);
                if (filefullpath != null) {
                    String[] pathParts = filefullpath.split("\\.");
                    extension = pathParts[pathParts.length - 1];
                    System.out.println("------File extention---srt--" + extension);
                }
                if (ConnectivityInfo.isInternetConnected(getApplication())) {
                  beginCrop(cameraImageUri);
                } else {
                    Toast.makeText(UserProfile.this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(this, "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {

            // The crop output is the fixed cache file "cropped" set in beginCrop, so each crop
            // overwrites the last one.
            String cropPath = Crop.getOutput(intent).getPath();

            File actualImage = new File(cropPath);

            // This compressed copy is used only on the profile-picture path, by uploadImage; the
            // slot paths use the fully decoded and aligned bitmap.
            Bitmap actualCompressedImage = Compressor.getDefault(this).compressToBitmap(actualImage);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(cropPath, options);
            Bitmap aligned = null;
            try {
                // If alignment throws, aligned stays null and finalPic is set to null.
                aligned = ScimboImageUtils.getAlignedBitmap(bitmap, cropPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            finalPic = aligned;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // JPEG at quality 70; these bytes fill the slot that updateUserImage later sends.
            finalPic.compress(Bitmap.CompressFormat.JPEG, 70, stream);

            byteArray = stream.toByteArray();
            // choose_type selects the target: "0" fills slot 0, shows the image in ic_image and
            // posts type "0"; "1" fills slot 1 and payment_image; any other value uploads the
            // compressed bitmap as the profile picture.
            if (choose_type.equalsIgnoreCase("0")) {
                // The list always has two entries from onCreate, so this check always passes.
                if (encodedImageList.size() > 0) {
                    encodedImageList.get(0).setImagebytearray(byteArray);
                }

                ic_image.setImageBitmap(aligned);
                updateUserImage("https://server.example/api/updateuser", "0");
            } else if(choose_type.equalsIgnoreCase("1")){
                if (encodedImageList.size() > 0) {
                    encodedImageList.get(1).setImagebytearray(byteArray);
                }

                payment_image.setImageBitmap(aligned);
                updateUserImage("https://server.example/api/updateuser", "1");
            }
            else {
                uploadImage(actualCompressedImage);
            }
        } else if (resultCode == RESULT_OK && requestCode == CHANGE_UNAME) {
            if (intent.getBooleanExtra("name", false)) {
                Username.setText(SessionManager.getInstance(UserProfile.this).getnameOfCurrentUser());

            }
        }
    }

    /**
     * Shows a blocking loading dialog and posts the profile text fields plus one image as
     * multipart form data. On success every returned field is copied into SessionManager and the
     * profile-updated flag is set; on error a message is only logged. Both callbacks dismiss the
     * dialog.
     */
    private void updateUserImage(String url, final String type) {
        final Dialog loadingDialog = new Dialog(UserProfile.this);
        loadingDialog.getWindow();
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.custom_loading);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        TextView custom_loading_textview = loadingDialog.findViewById(R.id.custom_loading_textview);
        custom_loading_textview.setText("Loading");
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {


                        loadingDialog.dismiss();
                        System.out.println("------------- image response-----------------" + response.data);
                        // The body is decoded with the platform default charset and mapped by Gson
                        // onto UserStatusData.
                        String res = new String(response.data);
                        System.out.println("-------------  response-----------------" + res);
                        Gson gson = new GsonBuilder().create();
                        UserStatusData userStatusData = gson.fromJson(res, UserStatusData.class);
                        SessionManager sessionManager = SessionManager.getInstance(UserProfile.this);
                        sessionManager.setnameOfCurrentUser(userStatusData.getName());
                        sessionManager.setKeyProfilePic(userStatusData.getIC_image());
                        sessionManager.setKeyPaymentPic(userStatusData.getPayment_Receipt());
                        sessionManager.setKey_userArea(userStatusData.getArea());
                        sessionManager.setKeyUserStat(userStatusData.getState());
                        sessionManager.setKeyUserDob(userStatusData.getDOB());
                        sessionManager.setKeyUserMailid(userStatusData.getEmail());
                        sessionManager.IsprofileUpdate(true);

                        // Hides the activity progress dialog as well as the local loading dialog.
                        hideProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                loadingDialog.dismiss();

                // No networkResponse means no HTTP reply arrived; the error class then tells a
                // timeout from a failed connection, and anything else stays "Unknown error".
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = "Unknown error";
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    // The error body must be JSON with "status" and "message"; a missing key
                    // throws JSONException, leaving "Unknown error". Status codes other than 404,
                    // 401, 400 and 500 also keep it. The message is only logged, never shown.
                    String result = new String(networkResponse.data);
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
                Log.i("Error", errorMessage);
                error.printStackTrace();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                String name = Username.getText().toString();
                String dob = Dob.getText().toString();
                String email = Mail.getText().toString();
                String state = State.getText().toString();
                String area = Area.getText().toString();
                String imageUrl_icimage=SessionManager.getInstance(UserProfile.this).getKeyProfilePic();
                String imageUrl_paymentimage=SessionManager.getInstance(UserProfile.this).getKeyPaymentPic();
                params.put("Name", name);
                params.put("DOB", dob);
                params.put("Email", email);
                params.put("State", state);
                params.put("Area", area);
                params.put("userId",mCurrentUserId);

                // The image being uploaded goes as a file part, and the other image's stored path
                // goes as text. For example, type "0" sends IC_image as a file and Payment_Receipt
                // as its session path, so the server receives a value for both images each time.
                if (type== "0"){
                    params.put("Payment_Receipt",imageUrl_paymentimage);

                }
                else {
                    params.put("IC_image",imageUrl_icimage);

                }
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                if (type== "0") {
                    // A slot whose bytes are still null adds no file part, and the request is sent
                    // with only the text fields. The bytes are always JPEG, hence ".jpg".
                    if (encodedImageList.get(0).getImagebytearray() != null) {
                        params.put("IC_image", new DataPart("IC_image.jpg", encodedImageList.get(0).getImagebytearray()));
                    }
                }
                else
                    {
                    if (encodedImageList.get(1).getImagebytearray() != null) {
                        params.put("Payment_Receipt", new DataPart("Payment_Receipt.jpg", encodedImageList.get(1).getImagebytearray()));
                    }

                }
                return params;
            }
        };

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The policy the request is queued with: a 60-second timeout with one retry.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Responses are not cached, so every post reaches the server.
        multipartRequest.setShouldCache(false);

        // Sent on the app-wide request queue; the callbacks above run when it completes.
        CoreController.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * Saves the bitmap to a public file, makes it visible to the gallery, and starts the upload
     * under the name userId + ".jpg" (for example "u42.jpg"). The reply comes back as an
     * "uploadImage" event. A null bitmap does nothing and shows no progress dialog.
     */
    private void uploadImage(Bitmap actualCompressedImage) {
        if (actualCompressedImage != null) {
            try {
                showProgressDialog();
                // A millisecond timestamp keeps local file names apart; the name sent to the
                // server is always fixed per user.
                File file = getBitmapFile(actualCompressedImage, "pro_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
                Log.d("USER_PROFILE", "uploadImage: " + file.getAbsolutePath());
                Log.d("USER_PROFILE", "file exist: " + file.exists());
                // Asks the media scanner to index the file so gallery apps list it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.parse("file://" + file.getAbsolutePath());
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                String fileName = mCurrentUserId.concat(".jpg");
                JSONObject requestObject = (JSONObject) new PictureMessage(this).createUserProfileImageObject(fileName, file.getAbsolutePath());
                FileUploadDownloadManager mFileUploadDownloadManager = new FileUploadDownloadManager(this);
                mFileUploadDownloadManager.startFileUpload(EventBus.getDefault(), requestObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the public Pictures folder. If the write fails
     * it logs the error and still returns the File, which may not exist; uploadImage logs whether
     * it does.
     */
    private File getBitmapFile(Bitmap bitmap, String name) {
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(root + "/" + name);
        try {
            FileOutputStream out = new FileOutputStream(myDir);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("USER_PROFILE", "getBitmapFile: " + e.getMessage());
        }
        return myDir;
    }

    /**
     * Runs on the main thread, and only while the activity is between onStart and onStop. Every
     * event hides the progress dialog first, whichever branch follows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReceviceMessageEvent messageEvent) {
        hideProgressDialog();
        if (messageEvent.getEventName().equalsIgnoreCase("uploadImage")) {
            Object[] args = messageEvent.getObjectsArray();
            try {
                // args[0] must be JSON with "err", "message", "from" and "type"; getString throws
                // JSONException on a missing key, which ends this branch at the catch below.
                JSONObject receivedObject = new JSONObject(args[0].toString());

                receivedObject.getString("err");
                receivedObject.getString("message");
                String from_user = receivedObject.getString("from");
                String type = receivedObject.getString("type");
                String removePhoto = null;
                if (receivedObject.has("removePhoto")) {
                    removePhoto = receivedObject.getString("removePhoto");
                    if (removePhoto.equalsIgnoreCase("yes")) {

                    }
                }
                // The image refreshes only for a reply from the current user with type "single",
                // and only when there is a non-empty "file" or a "removePhoto" key is present.
                if (from_user.equalsIgnoreCase(SessionManager.getInstance(this).getCurrentUserID()) && type.equalsIgnoreCase("single") && (!receivedObject.getString("file").equals("") || removePhoto != null)) {
                    // The "?id=" + current millis query makes each URL unique, so Picasso's cache,
                    // keyed by URL, does not serve the old image. After a removal the "file" value
                    // is "", giving "?id=<millis>", and the error drawable shows if that load
                    // fails.
                    String profileURL = receivedObject.getString("file") + "?id=" + Calendar.getInstance().getTimeInMillis();
                    Picasso.with(UserProfile.this).load("https://server.example/".concat(profileURL)).fit()
                            .error(R.mipmap.chat_attachment_profile_default_image_frame)
                            .into(profile, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        // The toast is shown only while the window is visible; the
                                        // progress dialog is hidden on both success and failure.
                                        if (getWindow().getDecorView().getRootView().isShown()) {
                                            Toast.makeText(UserProfile.this, "Profile Image Successfully Changed", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "onSuccess: ", e);
                                    }
                                    hideProgressDialog();
                                }

                                @Override
                                public void onError() {
                                    hideProgressDialog();
                                }
                            });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (messageEvent.getEventName().equalsIgnoreCase("changeProfileStatus")) {
            Object[] args = messageEvent.getObjectsArray();

            try {
                JSONObject receivedObject = new JSONObject(args[0].toString());
                String error_code = receivedObject.getString("err");
                String from_user = receivedObject.getString("from");
                // Applied only when err is "0" and the change came from this user.
                if (error_code.equalsIgnoreCase("0") && from_user.equalsIgnoreCase(mCurrentUserId)) {
                    receivedObject.getString("message");
                    String newStatus = receivedObject.getString("status");
                    try {
                        // The status arrives Base64-encoded and is decoded as UTF-8; for example
                        // "SGk=" becomes "Hi".
                        byte[] data = Base64.decode(newStatus, Base64.DEFAULT);
                        newStatus = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Status.setText(newStatus);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (messageEvent.getEventName().equalsIgnoreCase("changeName")) {
            try {

                Object[] args = messageEvent.getObjectsArray();
                JSONObject receivedObject = new JSONObject(args[0].toString());

                String error_code = receivedObject.getString("err");
                String from_user = receivedObject.getString("from");

                // Same rule as the status change: err "0" and sender equal to the current user,
                // then the Base64 name is decoded as UTF-8.
                if (error_code.equals("0") && from_user.equalsIgnoreCase(mCurrentUserId)) {
                    String newtext = receivedObject.getString("name");
                    byte[] data = Base64.decode(newtext, Base64.DEFAULT);
                    try {
                        newtext = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Username.setText(newtext);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register and unregister are paired with onStart and onStop, so no event is delivered to
        // a stopped activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Output side length is the input width: a 200x300 bitmap gives 200x200 using the top 200
     * rows. The opaque circle only sets the alpha mask; SRC_IN then keeps bitmap pixels inside it,
     * so the red never shows. The input is recycled, so callers must not use it afterwards.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        int colorRed = 255;
        int colorBlue = 0;
        int colorGreen = 0;
        final Canvas canvas = new Canvas(output);
        final int color = Color.rgb(colorRed, colorGreen, colorBlue);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return output;
    }

    private void beginCrop(Uri source) {
        Log.d(TAG, "beginCrop: " );
        // asSquare forces a 1:1 crop. The result arrives in onActivityResult under
        // Crop.REQUEST_CROP and is read back from this cache file.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every field from the session on each resume, so changes saved by the name,
        // status or details screens show on return.
        Status.setText(SessionManager.getInstance(UserProfile.this).getcurrentUserstatus());
        Username.setText(SessionManager.getInstance(UserProfile.this).getnameOfCurrentUser());
        phonenumber.setText(SessionManager.getInstance(UserProfile.this).getPhoneNumberOfCurrentUser());
        Mail.setText(SessionManager.getInstance(UserProfile.this).getKeyUserMailid());
        Dob.setText(SessionManager.getInstance(UserProfile.this).getKeyUserDob());
        Area.setText(SessionManager.getInstance(UserProfile.this).getKey_userArea());
        State.setText(SessionManager.getInstance(UserProfile.this).getKeyUserState());


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide animation after the default back handling finishes the activity.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        try {
            bytes.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Inserts the bitmap into MediaStore with the title "Title"; insertImage returns null when
        // the insert fails.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public void onClick(View view) {
        // All four edit buttons open the same details page; other view ids are ignored.
        switch (view.getId()) {
            case R.id.editArea:
                startUpdateProfilePage();
                break;
            case R.id.editDob:
                startUpdateProfilePage();
                break;
            case R.id.editMail:
                startUpdateProfilePage();
                break;
            case R.id.editState:
                startUpdateProfilePage();
                break;
        }
    }

    private void startUpdateProfilePage() {
        // Started without extras; the new values appear here through onResume's reload from the
        // session.
        Intent intent = new Intent(this, UpdateProfileDetails.class);

        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

}
