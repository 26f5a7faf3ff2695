/*
 * Keeps the message service alive by running as a scheduled job that starts MessageService if it
 * is down, starts MyFirebaseMessagingService, and then queues itself again. scheduleJob and
 * onRunJob form a loop: each run schedules the next one.
 */
package com.chat.android.app.utils;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.chat.android.MyFirebaseMessagingService;
import com.chat.android.core.socket.MessageService;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class DemoSyncJob extends Job {

    public static final String TAG = ">>>> job_demo_tag";

    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        // run your job here
        Log.d(TAG, "onRunJob: ");
        if (!AppUtils.isMyServiceRunning(getContext(), MessageService.class)) {
            AppUtils.startService(getContext(), MessageService.class);
        }

        // A failure to start the service is only logged, so the job still reschedules and reports
        // SUCCESS.
        try {
            Intent intent = new Intent(getContext(), MyFirebaseMessagingService.class);
            getContext().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "onRunJob Error: ");
        }
        // Reschedule so the job keeps running periodically
        scheduleJob();
        return Result.SUCCESS;
    }

    public static void scheduleJob() {
        // With setUpdateCurrent(true), a pending request with the same TAG is replaced rather than
        // added to, so only one run stays queued. The 2,000 ms start and end window makes it run
        // about two seconds later.
        new JobRequest.Builder(TAG)
                .setExecutionWindow(2_000L, 2_000L)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
}
