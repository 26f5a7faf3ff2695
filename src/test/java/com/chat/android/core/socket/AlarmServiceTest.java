/*
 * Reads the next alarm from the shadow AlarmManager and checks that it is an elapsed-realtime
 * wakeup alarm with a 60 000 ms interval aimed at AlarmService. It then runs AlarmService's intent
 * handler directly with the alarm's saved intent. The first test follows the chain further:
 * IdentifyAppKilled is started, returns START_STICKY, and starts MessageService when its task is
 * removed. The second reports IdentifyAppKilled as already running and expects no service start at
 * all.
 */
package com.chat.android.core.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

/** The alarm CoreController arms runs AlarmService, which starts IdentifyAppKilled only when it is not running. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The alarm goes off: its PendingIntent starts AlarmService, whose worker handles the intent. */
    private Intent fireAlarm() {
        // The alarm must already be armed before the test body runs; nothing in this class
        // schedules it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(60_000L, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so whatever it starts is in the
        // queue right after this line.
        Robolectric.buildService(AlarmService.class, intent).create().get().onHandleIntent(intent);
        // Null when AlarmService started nothing, which the second test relies on.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void alarmStartsIdentifyAppKilledWhichRestartsMessageService() {
        assertEquals(IdentifyAppKilled.class.getName(), fireAlarm().getComponent().getClassName());

        IdentifyAppKilled watcher = Robolectric.buildService(IdentifyAppKilled.class).create().get();
        // A null intent is what the system passes when it restarts a sticky service.
        assertEquals(Service.START_STICKY, watcher.onStartCommand(null, 0, 1));
        // Removing the app's task is what makes the watcher start MessageService again.
        watcher.onTaskRemoved(new Intent());
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alarmLeavesARunningIdentifyAppKilledAlone() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, IdentifyAppKilled.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertNull(fireAlarm());
    }
}
