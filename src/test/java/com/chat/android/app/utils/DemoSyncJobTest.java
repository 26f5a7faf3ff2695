/*
 * Checks under Robolectric that exactly one request tagged DemoSyncJob.TAG is pending when a test
 * starts. It also checks that running the request through PlatformJobService starts MessageService
 * unless the activity manager reports it running, then starts MyFirebaseMessagingService, and
 * leaves one new request behind. pending() reads the single request, runJob() drives it as the
 * platform scheduler would and waits for the replacement, and nextStarted() pops the shadow
 * application's started-service queue in order. Neither test schedules the job itself, so both
 * depend on it already being scheduled.
 */
package com.chat.android.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.chat.android.MyFirebaseMessagingService;
import com.chat.android.TestSupport;
import com.chat.android.core.socket.MessageService;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Set;

/** The sync job that CoreController registers and schedules keeps MessageService running. */
@RunWith(RobolectricTestRunner.class)
public class DemoSyncJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails unless exactly one request carries the tag, so a duplicate schedule or a missing one
     * shows up here rather than as a wrong service start later.
     */
    private JobRequest pending() {
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(DemoSyncJob.TAG);
        assertEquals(1, requests.size());
        return requests.iterator().next();
    }

    /** The system runs the scheduled job through the library's job service, as JobScheduler does. */
    private void runJob(final JobRequest request) throws Exception {
        // Only the job id is read by the platform service to find the request; the other arguments
        // are empty or default values the constructor accepts.
        JobParameters params = new JobParameters(null, null, request.getJobId(), new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null);
        Robolectric.buildService(PlatformJobService.class).create().get().onStartJob(params);
        // The job schedules its successor under a new id, so the wait ends only when the single
        // request's id differs from the one just run; an unchanged id means the old request is
        // still pending.
        TestSupport.await("job rescheduled", 20, () -> {
            Set<JobRequest> now = JobManager.instance().getAllJobRequestsForTag(DemoSyncJob.TAG);
            return now.size() == 1 && now.iterator().next().getJobId() != request.getJobId();
        });
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Null once the queue of started services is empty, which lets a test prove that nothing
        // further was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void scheduledJobStartsMessageServiceAndReschedulesItself() throws Exception {
        JobRequest first = pending();
        assertEquals(2_000L, first.getStartMs());

        runJob(first);
        // The queue is in start order: MessageService first, then the messaging service.
        assertEquals(MessageService.class.getName(), nextStarted());
        assertEquals(MyFirebaseMessagingService.class.getName(), nextStarted());
    }

    @Test
    public void jobLeavesARunningMessageServiceAlone() throws Exception {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MessageService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        JobRequest first = pending();
        runJob(first);
        // With MessageService reported as running, the messaging service is the first and only
        // start.
        assertEquals(MyFirebaseMessagingService.class.getName(), nextStarted());
        assertNull(nextStarted());
    }
}
