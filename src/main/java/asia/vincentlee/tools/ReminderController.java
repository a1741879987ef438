/*
 * Keeps focus-timer, countdown and course reminders as AlarmManager broadcasts to
 * ReminderReceiver. Due times and settings are saved in the "native_reminders" preferences so that
 * restore can re-arm them. Each alarm is identified by its request code: 1001 for focus, 1002 for
 * countdown, 19999 for the periodic course refresh, and 20000 upward for course reminders. When an
 * alarm fires, onAlarm dispatches on the "type" extra. The complete methods clear the saved due
 * time before posting a notification. The course path stores JSON in syncCourses, then
 * rebuildCourses cancels the previous ids, plans new reminders through CourseSchedule and records
 * the ids it armed.
 */
package asia.vincentlee.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderController {
    /**
     * The focus and countdown kinds each get their own notification channel; course reminders and
     * any other kind share this one.
     */
    private static final String CHANNEL = "tool_reminders_v1";
    private static final String FOCUS_CHANNEL = "focus_alerts_v2";
    private static final String COUNTDOWN_CHANNEL = "countdown_alerts_v1";
    /**
     * These codes serve as PendingIntent request codes and as notification ids, so they must stay
     * clear of 19999 and of the course range starting at 20000.
     */
    private static final int FOCUS_REQUEST = 1001;
    private static final int COUNTDOWN_REQUEST = 1002;

    /**
     * All reminder state is kept here: the enable flags, focus_due and countdown_due with their
     * minute counts, course_state JSON, course_ids and course_alarm_count.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("native_reminders", Context.MODE_PRIVATE);
    }

    public static boolean focusEnabled(Context context) {
        return prefs(context).getBoolean("focus_enabled", false);
    }

    public static boolean coursesEnabled(Context context) {
        return prefs(context).getBoolean("courses_enabled", false);
    }

    public static boolean notificationsAllowed(Context context) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notifications.areNotificationsEnabled();
    }

    /**
     * Before Android 12 exact alarms need no special access, so this is true there; from S onward
     * the AlarmManager grant decides.
     */
    public static boolean exactAllowed(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /**
     * Android matches PendingIntents by request code and intent identity, not by extras, so cancel
     * can rebuild this with empty strings and still hit the armed alarm. FLAG_UPDATE_CURRENT swaps
     * in the new extras when one already exists.
     */
    private static PendingIntent alarmIntent(Context context, int request, String kind, String title, String body) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction("asia.vincentlee.tools.REMIND")
                .putExtra("type", kind)
                .putExtra("request", request)
                .putExtra("title", title)
                .putExtra("body", body);
        return PendingIntent.getBroadcast(context, request, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arming again with the same request code replaces that alarm. A due time 10 s ahead becomes
     * elapsedRealtime + 10000; a due time already past becomes elapsedRealtime + 500, so a late
     * restore still fires almost at once.
     */
    private static void arm(Context context, int request, String kind, String title, String body, long at) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = alarmIntent(context, request, kind, title, body);
        // Wall-clock due time converted to the elapsed-realtime clock, at least 500 ms ahead.
        long elapsed = SystemClock.elapsedRealtime() + Math.max(500, at - System.currentTimeMillis());
        // Falls back to an inexact alarm when exact access is not granted, or when it is revoked
        // between the check and the call and setExact throws.
        try {
            if (exactAllowed(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed, pending);
            else alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed, pending);
        } catch (SecurityException error) {
            alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed, pending);
        }
    }

    /**
     * Removes the alarm for this request code; the empty extras do not affect matching.
     */
    private static void cancel(Context context, int request) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(alarmIntent(context, request, "", "", ""));
    }

    /**
     * Any kind other than "focus" is treated as courses. commit writes synchronously, so
     * restoreFocus and rebuildCourses read the new flag.
     */
    public static void setEnabled(Context context, String kind, boolean enabled) {
        String key = kind.equals("focus") ? "focus_enabled" : "courses_enabled";
        prefs(context).edit().putBoolean(key, enabled).commit();
        if (kind.equals("focus")) {
            if (enabled) restoreFocus(context); else cancel(context, FOCUS_REQUEST);
        } else rebuildCourses(context);
    }

    /**
     * Rejects a delay outside 1 ms to 2 h 1 min (7,260,000 ms) or minutes outside 1–120 without
     * any signal. The due time is saved even while focus is disabled, so enabling later lets
     * restoreFocus arm it.
     */
    public static void scheduleFocus(Context context, long delay, int minutes) {
        if (delay <= 0 || delay > 2 * 60 * 60 * 1000L + 60 * 1000L || minutes < 1 || minutes > 120)
            return;
        long due = System.currentTimeMillis() + delay;
        prefs(context).edit().putLong("focus_due", due).putInt("focus_minutes", minutes).commit();
        if (focusEnabled(context))
            arm(context, FOCUS_REQUEST, "focus", "专注时间到了", "已完成 " + minutes + " 分钟专注，休息一下吧。", due);
    }

    public static void cancelFocus(Context context) {
        prefs(context).edit().remove("focus_due").commit();
        cancel(context, FOCUS_REQUEST);
    }

    /**
     * The focus_due guard makes a second trigger, such as the alarm plus a restore, a no-op,
     * because cancelFocus removes the key before the notification is posted.
     */
    public static void completeFocus(Context context) {
        if (prefs(context).getLong("focus_due", 0) == 0) return;
        int minutes = prefs(context).getInt("focus_minutes", 30);
        cancelFocus(context);
        if (focusEnabled(context))
            notify(context, FOCUS_REQUEST, "focus", "专注时间到了", "已完成 " + minutes + " 分钟专注，休息一下吧。");
    }

    /**
     * Allows up to 24 h (86,400,000 ms) and 1–1440 minutes. Unlike focus, the countdown has no
     * enable flag and is always armed.
     */
    public static void scheduleCountdown(Context context, long delay, int minutes) {
        if (delay <= 0 || delay > 24 * 60 * 60 * 1000L || minutes < 1 || minutes > 1440)
            return;
        long due = System.currentTimeMillis() + delay;
        prefs(context).edit().putLong("countdown_due", due).putInt("countdown_minutes", minutes).commit();
        arm(context, COUNTDOWN_REQUEST, "countdown", "倒计时结束", "已完成 " + minutes + " 分钟倒计时。", due);
    }

    public static void cancelCountdown(Context context) {
        prefs(context).edit().remove("countdown_due").commit();
        cancel(context, COUNTDOWN_REQUEST);
    }

    /**
     * This uses the same once-only guard as completeFocus. The notification is never gated by an
     * enable flag.
     */
    public static void completeCountdown(Context context) {
        if (prefs(context).getLong("countdown_due", 0) == 0) return;
        int minutes = prefs(context).getInt("countdown_minutes", 5);
        cancelCountdown(context);
        notify(context, COUNTDOWN_REQUEST, "countdown", "倒计时结束", "已完成 " + minutes + " 分钟倒计时。");
    }

    /**
     * A countdown found already overdue is completed immediately, however old it is.
     */
    private static void restoreCountdown(Context context) {
        long due = prefs(context).getLong("countdown_due", 0);
        if (due <= 0) return;
        if (due <= System.currentTimeMillis()) {
            completeCountdown(context);
            return;
        }
        arm(context, COUNTDOWN_REQUEST, "countdown", "倒计时结束",
                "已完成 " + prefs(context).getInt("countdown_minutes", 5) + " 分钟倒计时。", due);
    }

    /**
     * An overdue focus notifies only if it ended less than 24 h ago. For example, a timer due 3 h
     * ago calls completeFocus, while one due two days ago is dropped through cancelFocus.
     */
    private static void restoreFocus(Context context) {
        long due = prefs(context).getLong("focus_due", 0);
        if (due <= 0 || !focusEnabled(context)) return;
        if (due <= System.currentTimeMillis()) {
            if (System.currentTimeMillis() - due < 24 * 60 * 60 * 1000L) completeFocus(context);
            else cancelFocus(context);
        } else arm(context, FOCUS_REQUEST, "focus", "专注时间到了",
                "已完成 " + prefs(context).getInt("focus_minutes", 30) + " 分钟专注，休息一下吧。", due);
    }

    /**
     * Ignores null, input over 250,000 characters, invalid JSON, JSON without a "settings" object
     * or "courses" array, and a string identical to the stored one. The last case avoids re-arming
     * every course alarm for unchanged data.
     */
    public static void syncCourses(Context context, String json) {
        if (json == null || json.length() > 250000) return;
        try {
            JSONObject value = new JSONObject(json);
            if (value.optJSONObject("settings") == null || value.optJSONArray("courses") == null
                    || json.equals(prefs(context).getString("course_state", ""))) return;
            prefs(context).edit().putString("course_state", json).commit();
            rebuildCourses(context);
        } catch (JSONException ignored) {
        }
    }

    public static int courseCount(Context context) {
        return prefs(context).getInt("course_alarm_count", 0);
    }

    /**
     * Alarms from the previous build are always cancelled first. If courses are disabled or
     * parsing fails before planning, ids stays empty and the stored count becomes 0.
     */
    public static void rebuildCourses(Context context) {
        try {
            // Unreadable stored ids are skipped, and those alarms are left as they are.
            JSONArray old = new JSONArray(prefs(context).getString("course_ids", "[]"));
            for (int i = 0; i < old.length(); i++) cancel(context, old.getInt(i));
        } catch (JSONException ignored) {
        }
        JSONArray ids = new JSONArray();
        if (coursesEnabled(context)) try {
            JSONObject root = new JSONObject(prefs(context).getString("course_state", "{}"));
            JSONObject json = root.getJSONObject("settings");
            CourseSchedule.Settings settings = new CourseSchedule.Settings();
            // A missing or malformed termStart makes parse throw; the outer catch then leaves no
            // course alarms armed.
            settings.termStart = LocalDate.parse(json.optString("termStart"));
            settings.preset = json.optBoolean("usePresetTimes", true);
            settings.first = CourseSchedule.minutes(json.optString("firstTime"), 8 * 60);
            // Each value is clamped to its range: a period of 15–240 minutes (default 45) and
            // breaks of 0–120 minutes. rest2 and rest6 default to the general break.
            settings.length = Math.max(15, Math.min(240, json.optInt("periodMinutes", 45)));
            settings.rest = Math.max(0, Math.min(120, json.optInt("breakMinutes", 10)));
            settings.rest2 = Math.max(0, Math.min(120, json.optInt("breakAfter2", settings.rest)));
            settings.rest6 = Math.max(0, Math.min(120, json.optInt("breakAfter6", settings.rest)));
            settings.lunchEnd = CourseSchedule.minutes(json.optString("lunchEnd"), 14 * 60);
            settings.dinnerEnd = CourseSchedule.minutes(json.optString("dinnerEnd"), 19 * 60);
            JSONArray array = root.getJSONArray("courses");
            List<CourseSchedule.Course> courses = new ArrayList<>();
            // At most the first 300 courses are read.
            for (int i = 0; i < Math.min(300, array.length()); i++) {
                JSONObject item = array.getJSONObject(i);
                CourseSchedule.Course course = new CourseSchedule.Course();
                // A course without an id gets its array index as the id.
                course.id = item.optString("id", String.valueOf(i));
                course.name = item.optString("name", "课程");
                course.location = item.optString("location", "");
                course.day = item.optInt("day", 1);
                course.start = item.optInt("start", 1);
                course.duration = item.optInt("duration", 1);
                course.weekStart = item.optInt("weekStart", 1);
                course.weekEnd = item.optInt("weekEnd", 16);
                course.weekType = item.optString("weekType", "all");
                JSONArray weeks = item.optJSONArray("weeks");
                if (weeks != null)
                    for (int j = 0; j < weeks.length(); j++)
                        course.weeks.add(weeks.optInt(j));
                courses.add(course);
            }
            // Each planned reminder gets the next request code from 20000. For example, three
            // reminders arm 20000, 20001 and 20002, and course_ids becomes [20000,20001,20002].
            int request = 20000;
            for (CourseSchedule.Reminder reminder : CourseSchedule.plan(settings, courses, System.currentTimeMillis())) {
                arm(context, request, "course", reminder.title, reminder.body, reminder.when);
                ids.put(request++);
            }
        } catch (Exception ignored) {
        }
        prefs(context).edit().putString("course_ids", ids.toString()).putInt("course_alarm_count", ids.length()).commit();
        // Request 19999 is the periodic alarm that rebuilds the course reminders.
        if (coursesEnabled(context))
            arm(context, 19999, "refresh", "", "", System.currentTimeMillis() + 12 * 60 * 60 * 1000L);
        else cancel(context, 19999);
    }

    /**
     * Re-arms every saved reminder, for example after ReminderReceiver gets a broadcast other than
     * a reminder.
     */
    public static void restore(Context context) {
        restoreFocus(context);
        restoreCountdown(context);
        rebuildCourses(context);
    }

    /**
     * Unknown or missing types are ignored. A course reminder that fires after courses were
     * disabled posts nothing.
     */
    public static void onAlarm(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if ("focus".equals(type)) completeFocus(context);
        else if ("countdown".equals(type)) completeCountdown(context);
        else if ("refresh".equals(type)) rebuildCourses(context);
        else if ("course".equals(type) && coursesEnabled(context)) {
            // If the extra is missing, 20000 is used as the notification id.
            notify(context, intent.getIntExtra("request", 20000), "course",
                    intent.getStringExtra("title"), intent.getStringExtra("body"));
            // Brings the course rebuild forward to one minute from now instead of waiting for the
            // 12-hour refresh.
            arm(context, 19999, "refresh", "", "", System.currentTimeMillis() + 60 * 1000L);
        }
    }

    /**
     * A channel that already exists is left untouched, and Android keeps a channel's sound and
     * vibration fixed once it is created. Changes made here only reach a channel id that has not
     * been created yet.
     */
    private static void channel(Context context, String kind) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = kind.equals("focus") ? FOCUS_CHANNEL : kind.equals("countdown") ? COUNTDOWN_CHANNEL : CHANNEL;
        if (notifications.getNotificationChannel(id) != null) return;
        String name = kind.equals("focus") ? "番茄钟到时提醒" : kind.equals("countdown") ? "倒计时提醒" : "专注与课前提醒";
        NotificationChannel value = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        value.setDescription(kind.equals("focus") ? "专注结束时播放清晰的提示音" : kind.equals("countdown") ? "普通倒计时结束时提醒" : "课前 10 分钟提醒");
        value.enableVibration(true);
        // The pattern starts at once: 120 ms on, 70 ms off, 180 ms on.
        value.setVibrationPattern(new long[]{0, 120, 70, 180});
        value.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.focus_alert),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        notifications.createNotificationChannel(value);
    }

    /**
     * Nothing is posted when the user has turned notifications off, and a SecurityException from
     * posting is swallowed. Tapping opens MainActivity with tool 1 for courses and 3 otherwise.
     * Reusing the request code as the notification id makes a new focus or countdown notification
     * replace the previous one.
     */
    private static void notify(Context context, int request, String kind, String title, String body) {
        if (!notificationsAllowed(context)) return;
        channel(context, kind);
        PendingIntent open = PendingIntent.getActivity(context, request,
                new Intent(context, MainActivity.class).putExtra("tool", kind.equals("course") ? 1 : 3)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channel = kind.equals("focus") ? FOCUS_CHANNEL : kind.equals("countdown") ? COUNTDOWN_CHANNEL : CHANNEL;
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body)).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open).setCategory(Notification.CATEGORY_REMINDER).build();
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(request, notification);
        } catch (SecurityException ignored) {
        }
    }
}
