/*
 * The application object: it keeps the static instance, one lazily made Volley queue and three
 * lazily made database helpers, each built on the application context. onCreate resets the
 * database singletons, initialises the shared preferences helper, opens the message store,
 * registers a creator for the sync job and schedules it, then arms a repeating alarm. The job step
 * is skipped with a log entry when the job manager cannot be created, and the alarm is still
 * armed.
 */
package com.chat.android.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.chat.android.app.utils.DemoSyncJob;
import com.chat.android.core.database.ContactDB_Sqlite;
import com.chat.android.core.database.MessageDbController;
import com.chat.android.core.socket.AlarmService;
import com.chat.android.status.controller.SharedPrefUtil;
import com.chat.android.status.model.StatusDB;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobManagerCreateException;

/**
 * The application: holds the Volley queue and the database singletons, and on start prepares the
 * preferences and the chat store (which GDBackUpService zips), registers and schedules the sync job
 * and arms the alarm that runs AlarmService.
 */
public class CoreController extends Application {

    private static final String TAG = "CoreController";
    /**
     * One minute, used both as the delay before the first alarm and as the repeat period.
     */
    private static final long ALARM_INTERVAL_MS = 60 * 1000L;

    private static CoreController mInstance;
    private static StatusDB statusDB;
    private static ContactDB_Sqlite contactDB;
    private static MessageDbController messageDB;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // A new application starts with fresh databases (matters when one JVM hosts several runs).
        statusDB = null;
        contactDB = null;
        messageDB = null;
        SharedPrefUtil.init(this);
        // Opens the message store for writing during startup instead of on first use.
        getDBInstance(this).getWritableDatabase();
        // create() throws when no job API can run (e.g. the library's services are missing from the manifest).
        try {
            JobManager.create(this).addJobCreator(new JobCreator() {
                @Override
                public Job create(String tag) {
                    // Only the sync job's tag yields a job; any other tag gets null, so no job
                    // runs for it.
                    return DemoSyncJob.TAG.equals(tag) ? new DemoSyncJob() : null;
                }
            });
            DemoSyncJob.scheduleJob();
        } catch (JobManagerCreateException e) {
            Log.e(TAG, "onCreate: job manager not available", e);
        }
        armAlarm();
    }

    private void armAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent on every start, so calling this again
        // replaces the alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, AlarmService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, ignores wall-clock changes and wakes the
        // device to start AlarmService.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS, ALARM_INTERVAL_MS, pendingIntent);
    }

    public static CoreController getInstance() {
        return mInstance;
    }

    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Every request carries the same tag, so all of them can be told apart from others by that
        // tag.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    private static Context appContext(Context context) {
        // Singletons keep the application context, so they never hold an activity alive; the
        // passed context is used only when it has none.
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /**
     * All three getters are synchronized on the class, so concurrent first calls still make one
     * helper each.
     */
    public static synchronized StatusDB getStatusDB(Context context) {
        if (statusDB == null) {
            statusDB = new StatusDB(appContext(context));
        }
        return statusDB;
    }

    public static synchronized ContactDB_Sqlite getContactSqliteDBintstance(Context context) {
        if (contactDB == null) {
            contactDB = new ContactDB_Sqlite(appContext(context));
        }
        return contactDB;
    }

    public static synchronized MessageDbController getDBInstance(Context context) {
        if (messageDB == null) {
            messageDB = new MessageDbController(appContext(context));
        }
        return messageDB;
    }
}
