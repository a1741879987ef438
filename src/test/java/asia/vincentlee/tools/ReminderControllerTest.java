package asia.vincentlee.tools;

import static asia.vincentlee.tools.MainActivityTest.alarm;
import static asia.vincentlee.tools.MainActivityTest.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public final class ReminderControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ReminderController.prefs(app);

    @Test public void timersOutOfBoundsAreIgnored() {
        ReminderController.setEnabled(app, "focus", true);
        for (long[] bad : new long[][] { { 0, 25 }, { 7_260_001, 25 }, { 60_000, 0 }, { 60_000, 121 } })
            ReminderController.scheduleFocus(app, bad[0], (int) bad[1]);
        assertNull(alarm(1001));
        ReminderController.scheduleFocus(app, 7_260_000, 120);
        assertNotNull(alarm(1001));
        for (long[] bad : new long[][] { { -1, 5 }, { 86_400_001, 5 }, { 60_000, 0 }, { 60_000, 1441 } })
            ReminderController.scheduleCountdown(app, bad[0], (int) bad[1]);
        assertNull(alarm(1002));
        ReminderController.scheduleCountdown(app, 86_400_000, 1440);
        assertNotNull(alarm(1002));
    }

    @Test public void aSecondCompletionPostsNothing() {
        ReminderController.scheduleCountdown(app, 60_000, 5);
        ReminderController.completeCountdown(app);
        assertNotNull(posted(1002));
        app.getSystemService(NotificationManager.class).cancelAll();
        ReminderController.completeCountdown(app);
        assertNull(posted(1002));
    }

    @Test public void restoreRearmsCompletesOrDrops() {
        ReminderController.setEnabled(app, "focus", true);
        long now = System.currentTimeMillis();
        prefs.edit().putLong("focus_due", now + 600_000).putLong("countdown_due", now - 3 * 86_400_000L).commit();
        ReminderController.restore(app);
        assertNotNull(alarm(1001));
        assertNull(posted(1001));
        assertNotNull(posted(1002));
        prefs.edit().putLong("focus_due", now - 3 * 3_600_000L).commit();
        ReminderController.restore(app);
        assertNotNull(posted(1001));
        app.getSystemService(NotificationManager.class).cancelAll();
        prefs.edit().putLong("focus_due", now - 2 * 86_400_000L).commit();
        ReminderController.restore(app);
        assertNull(posted(1001));
        assertFalse(prefs.contains("focus_due"));
    }

    @Test public void syncCoursesIgnoresBadOrUnchangedInput() {
        ReminderController.setEnabled(app, "courses", true);
        String courses = MainActivityTest.COURSES;
        ReminderController.syncCourses(app, courses);
        for (String bad : new String[] { null, courses.replace("{\"settings\"", "{" + " ".repeat(250_000) + "\"settings\""),
                "{", "{\"courses\":[]}", "{\"settings\":{}}" })
            ReminderController.syncCourses(app, bad);
        assertEquals(courses, prefs.getString("course_state", ""));
        app.getSystemService(AlarmManager.class).cancel(alarm(20000).operation);
        ReminderController.syncCourses(app, courses);
        assertNull(alarm(20000));
    }

    @Test public void badTermStartArmsNoCourse() {
        ReminderController.syncCourses(app, MainActivityTest.COURSES.replace(MainActivityTest.TERM_START.toString(), "2026-13-40"));
        ReminderController.setEnabled(app, "courses", true);
        assertEquals(0, ReminderController.courseCount(app));
        assertNull(alarm(20000));
        assertNotNull(alarm(19999));
    }

    @Test public void courseAlarmAfterDisablingPostsNothing() {
        ReminderController.syncCourses(app, MainActivityTest.COURSES);
        ReminderController.setEnabled(app, "courses", true);
        Intent fired = shadowOf(alarm(20000).operation).getSavedIntent();
        ReminderController.setEnabled(app, "courses", false);
        ReminderController.onAlarm(app, fired);
        assertNull(posted(20000));
    }

    @Test public void inexactAlarmUnlessExactIsAllowed() {
        ReminderController.scheduleCountdown(app, 60_000, 5);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm(1002).getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderController.scheduleCountdown(app, 60_000, 5);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm(1002).getWindowLengthMs());
    }
}
