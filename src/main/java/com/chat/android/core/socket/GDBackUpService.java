/*
 * Backs up the local chat database to Google Drive and reports the result to the server. Creating
 * the service reads the backup settings from SessionManager and, when a backup account is set,
 * connects a Drive client. The connection callback then drives a one-way chain: the database
 * folder is zipped, the zip is uploaded to the Drive root, and its metadata is sent as an
 * "sc_drive_settings" EventBus event. The service stops itself when a matching "sc_drive_settings"
 * reply arrives for the current user, or when zipping or connecting fails. A Drive failure after
 * connecting only returns and doesn't stop the service.
 */
package com.chat.android.core.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.chat.android.R;
import com.chat.android.core.SessionManager;
import com.chat.android.core.message.BackUpMessage;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.model.SendMessageEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GDBackUpService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  /**
   * Set true in onCreate and false in onDestroy, so other code can see whether a backup run is
   * live.
   */
  public static boolean isServiceStarted;
  private SessionManager sessionManager;
  private String mCurrentUserId, mBackUpOver;
  private String mBackUpDuration;
  private String mChatDbName;
  private GoogleApiClient mGoogleApiClient;
  /**
   * Starts as userId/zipName for the upload, then is replaced with the title Drive reports back
   * before it is sent to the server.
   */
  private String mDriveFileName;
  private DriveId mDriveId;
  /**
   * Byte length of the local zip, taken just before upload and reported to the server as the
   * backup size.
   */
  private long mDriveBackUpFileSize;
  private String mBackupGmailId;

  @Override
  public void onCreate() {
    super.onCreate();
    isServiceStarted = true;
    mChatDbName = "Chat";
    // Registered here and unregistered in onDestroy, so the reply handler only fires while the
    // service exists.
    EventBus.getDefault().register(this);
    sessionManager = SessionManager.getInstance(this);
    mCurrentUserId = sessionManager.getCurrentUserID();
    mBackUpOver = sessionManager.getBackUpOver();
    mBackUpDuration = sessionManager.getBackUpDuration();
    mBackupGmailId = sessionManager.getBackMailAccount();
    // Records the start time before connecting, so it is stored even if no backup follows.
    sessionManager.setBackUpServiceStartedAt();
    // With an empty account no client is built, onConnected never fires, and no backup runs.
    if (!mBackupGmailId.equals("")) {
      connectGoogleApiClient();
    }
  }

  private void performBackup() {
    // Any duration other than the two manual/off values (compared case-insensitively) counts as
    // scheduled; for those two values nothing is zipped and the service keeps running.
    boolean isScheduledBackup = !mBackUpDuration.equalsIgnoreCase("Never") && !mBackUpDuration.equalsIgnoreCase("Only when I tap backup");

    if (isScheduledBackup) {
      File dbFile = new File(getFilesDir() + "/" + mChatDbName + ".cblite2");
      // Lists only the direct children of the .cblite2 folder; if the folder is missing this is
      // null, the loop in zip throws, and the catch there stops the service.
      String[] zipFileNames = dbFile.list();
      // Create Folder for zip file
      File file = new File(MessageFactory.DATABASE_PATH);
      if (!file.exists()) {
        file.mkdirs();
      }
      // Just use static name for storing zip file
      zip(dbFile, zipFileNames, file + "/" + getResources().getString(R.string.app_name) + "_db.zip");
    }
  }

  /**
   * Writes one flat archive at zipName from the named children of dbFile, then hands off to
   * uploadToServer.
   */
  public void zip(File dbFile, String[] zipFileNames, String zipName) {
    File file;
    try {
      BufferedInputStream origin;
      file = new File(zipName);
      // Deleting and recreating clears any previous backup so the fixed file name always holds
      // only this run's archive.
      if (file.exists()) {
        file.delete();
        file.createNewFile();
      }
      FileOutputStream dest = new FileOutputStream(zipName);
      BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(dest);
      ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
      byte data[] = new byte[1024];

      for (int i = 0; i < zipFileNames.length; i++) {
        Log.v("Compress", "Adding: " + zipFileNames[i]);
        // Subdirectories are skipped, not recursed into, so only top-level files go into the
        // archive.
        if (!new File(dbFile + "/" + zipFileNames[i]).isDirectory()) {
          FileInputStream fi = new FileInputStream(dbFile + "/" + zipFileNames[i]);
          origin = new BufferedInputStream(fi, 1024);
          // Entries use the bare file name, so the archive has no folder prefix.
          ZipEntry entry = new ZipEntry(zipFileNames[i]);
          zipOutputStream.putNextEntry(entry);
          int count;
          while ((count = origin.read(data, 0, 1024)) != -1) {
            zipOutputStream.write(data, 0, count);
          }
          origin.close();
          fi.close();
        }
      }
      zipOutputStream.close();
      bufferedOutputStream.close();
      dest.close();
      // Upload starts only after all streams are closed, so the file read back is complete; any
      // exception above skips the upload and ends the run.
      uploadToServer();
    } catch (Exception e) {
      e.printStackTrace();
      stopSelf();
    }
  }

  /**
   * Rebuilds the same path zip wrote to instead of taking it as a parameter; both must keep the
   * same folder and name.
   */
  private void uploadToServer() {
    File localFile;
    String filePath;
    File file = new File(MessageFactory.DATABASE_PATH);
    String zipName = getResources().getString(R.string.app_name) + "_db.zip";
    filePath = file + "/" + zipName;
    localFile = new File(filePath);
    if (localFile.exists()) {
      //Upload to Drive
      mDriveBackUpFileSize = localFile.length();
      mDriveFileName = mCurrentUserId + "/" + zipName;
      // If the client has dropped since onConnected, the upload is skipped silently and the
      // service is not stopped.
      if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
        saveToDrive(Drive.DriveApi.getRootFolder(mGoogleApiClient), mDriveFileName, "*/*", localFile);
      }
    }
  }

  /**
   * Three nested asynchronous Drive calls run in order: new contents, file creation, metadata
   * read. A failure at any step just returns.
   */
  private void saveToDrive(final DriveFolder parentFolder, final String title, final String mimeType, final File file) {
    if (mGoogleApiClient == null)
      return;
    if (parentFolder == null)
      return;
    if (title == null)
      return;
    if (mimeType == null)
      return;
    if (file == null)
      return;
    try {
      Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
          DriveContents originalContents = null;
          if (result != null && result.getStatus().isSuccess()) {
            originalContents = result.getDriveContents();
          }
          if (originalContents == null)
            return;
          try {
            final DriveContents contents = originalContents;
            OutputStream outputStream = contents.getOutputStream();
            if (outputStream != null) {
              try {
                InputStream inputStream = new FileInputStream(file);
                try {
                  // Copies in 4 KB chunks; a 10,000-byte zip takes three reads of 4096, 4096 and
                  // 1808 bytes.
                  byte[] buffer = new byte[4 * 1024];
                  int read;
                  while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, read);
                    outputStream.flush();
                  }
                } finally {
                  inputStream.close();
                }
              } finally {
                outputStream.close();
              }
            }
            final MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setTitle(title)
                    .setMimeType(mimeType)
                    .build();

            // The contents must be filled and the stream closed before they are passed to
            // createFile.
            parentFolder.createFile(mGoogleApiClient, metadataChangeSet, contents).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
              @Override
              public void onResult(DriveFolder.DriveFileResult fileResult) {
                if (fileResult == null || !fileResult.getStatus().isSuccess())
                  return;
                DriveFile driveFile = null;
                if (fileResult.getStatus().isSuccess()) {
                  driveFile = fileResult.getDriveFile();
                }
                if (driveFile == null)
                  return;
                driveFile.getMetadata(mGoogleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                  @Override
                  public void onResult(DriveResource.MetadataResult metadataResult) {
                    if (metadataResult != null && metadataResult.getStatus().isSuccess()) {
                      // Keeps the title and DriveId exactly as Drive stored them; these are the
                      // values sent to the server.
                      mDriveFileName = metadataResult.getMetadata().getTitle();
                      mDriveId = metadataResult.getMetadata().getDriveId();
                      // The current time in milliseconds is passed as the nextBackUp value.
                      updateDataToServer(Calendar.getInstance().getTimeInMillis());
                    }
                  }
                });
              }
            });
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the backup JSON from the fields set during the run and posts it as a SendMessageEvent;
   * the service stays alive until the matching reply reaches onMessageEvent.
   */
  private void updateDataToServer(long nextBackUp) {
    BackUpMessage backUpMessage = new BackUpMessage();
    JSONObject driveObject = backUpMessage.getBackUpMessageObject(mCurrentUserId, mDriveBackUpFileSize, mDriveFileName, mDriveId,
            nextBackUp, mBackUpDuration, mBackupGmailId, mBackUpOver);
    SendMessageEvent sendMessageEvent = new SendMessageEvent();
    sendMessageEvent.setEventName("sc_drive_settings");
    sendMessageEvent.setMessageObject(driveObject);
    EventBus.getDefault().post(sendMessageEvent);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void connectGoogleApiClient() {
    mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .addScope(Drive.SCOPE_APPFOLDER)
            .setAccountName(mBackupGmailId)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).build();
    mGoogleApiClient.connect();
  }

  /**
   * Runs on the main thread. Only an "sc_drive_settings" reply whose "from" equals the current
   * user, compared case-insensitively, ends the service; replies for other users are ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(ReceviceMessageEvent receviceMessageEvent) {
    if (receviceMessageEvent.getEventName().equalsIgnoreCase("sc_drive_settings")) {
      // Takes only the first element of the objects array as the JSON payload.
      String driveObject = receviceMessageEvent.getObjectsArray()[0].toString();
      try {
        JSONObject jsonObject = new JSONObject(driveObject);
        String userId = jsonObject.getString("from");
        if (userId.equalsIgnoreCase(mCurrentUserId)) {
          stopSelf();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    performBackup();
  }

  @Override
  public void onConnectionSuspended(int i) {

  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    // With no Drive connection no backup can run, so the service ends right away.
    stopSelf();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mGoogleApiClient != null) {
      // Releases the Drive connection whether or not the backup finished.
      mGoogleApiClient.disconnect();
    }
    isServiceStarted = false;
    EventBus.getDefault().unregister(this);
  }
}
