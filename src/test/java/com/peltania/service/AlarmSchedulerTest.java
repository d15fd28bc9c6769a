/*
 * Robolectric tests that give AlarmScheduler's static methods JSON alarm lists and check the
 * outcome in three places: the shadow AlarmManager's scheduled alarms, the ids that
 * AlarmScheduler.listAlarms still reports as pending, and the static lastInfo and lastError
 * strings. Each test sets the exact-alarm permission through ShadowAlarmManager. The notification
 * test swaps the notification service so full-screen intents are allowed before it fires alarms.
 */
package com.peltania.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set once per test instance, so every at_ms is an offset from it: now + 60000 is one minute
     * ahead and now - 1000 is already past.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Reads the shadow's current list, so an alarm cancelled through AlarmManager no longer
     * appears.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * The extra text goes just before the closing brace, so it must start with a comma: alarm("a",
     * 5, ",\"silent\":1") gives {"id":"a","title":"Ta","text":"body","at_ms":5,"silent":1}.
     */
    private static String alarm(String id, long at, String extra) {
        return "{\"id\":\"" + id + "\",\"title\":\"T" + id + "\",\"text\":\"body\",\"at_ms\":" + at + extra + "}";
    }

    /**
     * Joins the ids in listAlarms order with no separator, so "ab" means a then b are pending and
     * "" means none; this works only because the tests use one-letter ids.
     */
    private String pendingIds() throws Exception {
        JSONArray a = new JSONArray(AlarmScheduler.listAlarms(app));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) sb.append(a.getJSONObject(i).getString("id"));
        return sb.toString();
    }

    /** Robolectric's notification service refuses every full-screen intent; this one allows them. */
    private static void allowFullScreenIntents() throws Exception {
        // The proxy replaces the cached static service. It answers true to canUseFullScreenIntent
        // and passes every other call to the service that was there before.
        Class<?> service = Class.forName("android.app.INotificationManager");
        Object real = NotificationManager.getService();
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                service.getClassLoader(), new Class<?>[] {service},
                (proxy, m, args) -> m.getName().equals("canUseFullScreenIntent") ? Boolean.TRUE : m.invoke(real, args)));
    }

    @Test
    public void setAlarmsSchedulesFutureEntriesWithIdAndSkipsTheRest() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Only a and b count: "past" lies a second back and the last entry has no id, so neither
        // is scheduled nor counted as requested in lastInfo.
        AlarmScheduler.setAlarms(app, "[" + alarm("a", now + 60000, "") + "," + alarm("b", now + 120000, "") + ","
                + alarm("past", now - 1000, "") + ",{\"at_ms\":" + (now + 60000) + "}]");
        assertEquals(2, scheduled().size());
        assertEquals("请求 2 条，成功 2 条，失败 0 条；精确闹钟已授权", AlarmScheduler.lastInfo);
        assertEquals("", AlarmScheduler.lastError);
        assertEquals("ab", pendingIds());
    }

    @Test
    public void exactOnlyWhenAllowedElseInexact() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(AlarmScheduler.canScheduleExact(app));
        AlarmScheduler.setAlarms(app, "[" + alarm("a", now + 60000, "") + "]");
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, scheduled().get(0).getWindowLengthMs());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(AlarmScheduler.canScheduleExact(app));
        // A second setAlarms replaces the earlier batch instead of adding to it, which is why
        // exactly one alarm remains.
        AlarmScheduler.setAlarms(app, "[" + alarm("a", now + 60000, "") + "]");
        assertEquals(1, scheduled().size());
        assertTrue(scheduled().get(0).getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
        assertTrue(AlarmScheduler.lastInfo.endsWith("未授权精确闹钟（已用非精确）"));

        Intent settings = AlarmScheduler.exactAlarmPermissionIntent(app);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The settings intent points at this app's own package through a package: URI.
        assertEquals("package:com.peltania.service", settings.getDataString());
    }

    @Test
    public void badJsonCancelsLastBatchAndSetsLastError() {
        AlarmScheduler.setAlarms(app, "[" + alarm("a", now + 60000, "") + "]");
        // Input that does not parse still cancels the alarm set just before it, as the empty list
        // below shows.
        AlarmScheduler.setAlarms(app, "not json");
        assertTrue(AlarmScheduler.lastError.startsWith("JSON 解析失败"));
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void cancelClearAndRescheduleChangeWhatIsPending() throws Exception {
        AlarmScheduler.setAlarms(app, "[" + alarm("a", now + 60000, "") + "," + alarm("b", now + 120000, "") + "]");
        AlarmScheduler.cancelAlarm(app, "a");
        assertEquals(1, scheduled().size());
        assertEquals("b", pendingIds());

        // a reboot drops what was scheduled; the cancelled alarm must not come back
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(scheduled().get(0).operation);
        // The cancel above went around AlarmScheduler, so its stored list still holds b and
        // rescheduleAll restores it; a, removed through cancelAlarm, stays gone.
        AlarmScheduler.rescheduleAll(app);
        assertEquals(1, scheduled().size());
        assertEquals("b", pendingIds());

        AlarmScheduler.clearAlarms(app);
        assertTrue(scheduled().isEmpty());
        assertEquals("", pendingIds());
        // Nothing comes back, so clearAlarms empties the stored list as well as the scheduled
        // alarms.
        AlarmScheduler.rescheduleAll(app);
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void firedAlarmPostsNotificationOpeningMainAndLeavesPending() throws Exception {
        AlarmScheduler.setAlarms(app, "[" + alarm("a", now + 60000, ",\"fullscreen\":1") + ","
                + alarm("b", now + 120000, ",\"fullscreen\":1,\"silent\":1") + "]");
        allowFullScreenIntents();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Taken before firing so each alarm can be fired by its index.
        List<ShadowAlarmManager.ScheduledAlarm> both = scheduled();

        am.fireAlarm(both.get(0));
        // Runs the work that firing posted to the main looper before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("py_alarm", n.getChannelId());
        assertEquals("Ta", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.fullScreenIntent);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a", open.getStringExtra("alarm_id"));
        assertEquals("b", pendingIds());

        am.fireAlarm(both.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        Notification silent = shadowOf(nm).getAllNotifications().get(1);
        // silent picks its own channel and drops the full-screen intent and the sound, even though
        // fullscreen is also set.
        assertEquals("py_alarm_silent", silent.getChannelId());
        assertNull(silent.fullScreenIntent);
        assertEquals(0, silent.defaults & Notification.DEFAULT_SOUND);
        assertNull(nm.getNotificationChannel("py_alarm_silent").getSound());
        assertEquals("", pendingIds());
    }
}
