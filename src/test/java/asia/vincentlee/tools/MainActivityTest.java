package asia.vincentlee.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.OutputStream;
import java.security.Security;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each job of the app, started the way a user starts it: from MainActivity, its page or a broadcast. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Two courses, Monday and Thursday, in a term that began a week ago. */
    static final LocalDate TERM_START = LocalDate.now(CourseSchedule.ZONE).minusDays(7);
    static final String COURSES = "{\"settings\":{\"termStart\":\"" + TERM_START + "\"},\"courses\":["
            + "{\"id\":\"a\",\"name\":\"高数\",\"day\":1,\"start\":1,\"location\":\"明德楼\"},"
            + "{\"id\":\"b\",\"name\":\"英语\",\"day\":4,\"start\":5}]}";
    private ActivityController<MainActivity> controller;
    private WebView web;
    private MainActivity.Bridge bridge;

    @Before public void launch() {
        Security.addProvider(new AndroidKeyStoreProvider());
        launch(new Intent(app, MainActivity.class));
    }

    @After public void removeKeyStore() { Security.removeProvider(AndroidKeyStoreProvider.NAME); }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("NativeTools");
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(int request) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == request) return alarm;
        return null;
    }

    static void fire(int request) {
        alarms().fireAlarm(alarm(request));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification posted(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private void fail(boolean mainFrame, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            @Override public int getErrorCode() { return -2; }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, request, error);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void opensTheToolbox() {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://class.toolbox.example/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        launch(new Intent(app, MainActivity.class).putExtra("tool", 2));
        assertEquals("https://class.toolbox.example/?tool=2", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void notificationTapOpensItsTool() {
        bridge.setEnabled("focus", true);
        bridge.scheduleFocus(60_000, 25);
        fire(1001);
        Intent tap = shadowOf(posted(1001).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(top, tap.getFlags() & top);
        controller.newIntent(tap);
        assertEquals("https://class.toolbox.example/?tool=3", shadowOf(web).getLastLoadedUrl());
        bridge.syncCourses(COURSES);
        bridge.setEnabled("courses", true);
        fire(20000);
        controller.newIntent(shadowOf(posted(20000).contentIntent).getSavedIntent());
        assertEquals("https://class.toolbox.example/?tool=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void focusReminder() {
        bridge.scheduleFocus(60_000, 25);
        assertNull(alarm(1001));
        bridge.setEnabled("focus", true);
        fire(1001);
        Notification notification = posted(1001);
        assertEquals("专注时间到了", text(notification, Notification.EXTRA_TITLE));
        assertEquals("已完成 25 分钟专注，休息一下吧。", text(notification, Notification.EXTRA_TEXT));
        assertEquals("focus_alerts_v2", notification.getChannelId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(Uri.parse("android.resource://asia.vincentlee.tools/" + R.raw.focus_alert),
                manager.getNotificationChannel("focus_alerts_v2").getSound());
        bridge.scheduleFocus(60_000, 25);
        assertNotNull(alarm(1001));
        bridge.cancelFocus();
        assertNull(alarm(1001));
    }

    @Test public void countdownReminder() {
        bridge.scheduleCountdown(90_000, 5);
        fire(1002);
        Notification notification = posted(1002);
        assertEquals("倒计时结束", text(notification, Notification.EXTRA_TITLE));
        assertEquals("已完成 5 分钟倒计时。", text(notification, Notification.EXTRA_TEXT));
        bridge.scheduleCountdown(90_000, 5);
        bridge.cancelCountdown();
        assertNull(alarm(1002));
    }

    @Test public void courseReminders() {
        bridge.syncCourses(COURSES);
        bridge.setEnabled("courses", true);
        CourseSchedule.Settings settings = new CourseSchedule.Settings();
        settings.termStart = TERM_START;
        List<CourseSchedule.Course> courses = new ArrayList<>();
        for (int day : new int[] { 1, 4 }) {
            CourseSchedule.Course course = new CourseSchedule.Course();
            course.day = day;
            course.start = day == 1 ? 1 : 5;
            course.location = day == 1 ? "明德楼" : "";
            courses.add(course);
        }
        List<CourseSchedule.Reminder> plan = CourseSchedule.plan(settings, courses, System.currentTimeMillis());
        assertEquals(plan.size(), bridge.courseCount());
        for (int i = 0; i < plan.size(); i++)
            assertEquals(plan.get(i).body, shadowOf(alarm(20000 + i).operation).getSavedIntent().getStringExtra("body"));
        assertNull(alarm(20000 + plan.size()));
        assertNotNull(alarm(19999));
        String title = shadowOf(alarm(20000).operation).getSavedIntent().getStringExtra("title");
        fire(20000);
        assertEquals(title, text(posted(20000), Notification.EXTRA_TITLE));
        assertTrue(title.startsWith("课前 10 分钟 · "));
        long refreshIn = alarm(19999).triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(refreshIn > 50_000 && refreshIn <= 60_000);
        bridge.setEnabled("courses", false);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, bridge.courseCount());
    }

    @Test public void reminderStatus() {
        assertFalse(bridge.focusEnabled());
        assertFalse(bridge.coursesEnabled());
        assertFalse(bridge.exactAllowed());
        assertTrue(bridge.notificationsAllowed());
        bridge.setEnabled("focus", true);
        bridge.setEnabled("courses", true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertTrue(bridge.focusEnabled());
        assertTrue(bridge.coursesEnabled());
        assertTrue(bridge.exactAllowed());
        assertFalse(bridge.notificationsAllowed());
        assertEquals(0, bridge.courseCount());
    }

    @Test public void bootRestoresACountdown() {
        ReminderController.prefs(app).edit().putLong("countdown_due", System.currentTimeMillis() + 600_000)
                .putInt("countdown_minutes", 10).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已完成 10 分钟倒计时。", shadowOf(alarm(1002).operation).getSavedIntent().getStringExtra("body"));
    }

    @Test public void pageFailureShowsADialog() {
        fail(false, "https://class.toolbox.example/app.js");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fail(true, "https://class.toolbox.example/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(dialog).getMessage());
        web.loadUrl("about:blank");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://class.toolbox.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void connectionDiagnostics() throws InterruptedException {
        fail(true, "https://class.toolbox.example/");
        String report = bridge.diagnostics();
        assertTrue(report.contains("页面错误：net::ERR_NAME_NOT_RESOLVED"));
        assertTrue(report.contains("class.toolbox.example\nDNS：失败"));
        assertTrue(report.contains("原生 HTTPS：失败"));
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        click(failure, AlertDialog.BUTTON_NEUTRAL);
        // The probes run on their own thread; the report dialog follows on the main looper.
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == failure; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(shown).getMessage()).contains("页面错误：net::ERR_NAME_NOT_RESOLVED"));
        click(shown, AlertDialog.BUTTON_POSITIVE);
        assertEquals(shadowOf(shown).getMessage(), app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void sharedAccount() {
        assertTrue(bridge.saveSharedAccount("alice", "s3cret"));
        assertNotEquals("alice", app.getSharedPreferences("toolbox_settings", 0)
                .getString("shared_account_username_enc", ""));
        assertEquals("alice", bridge.sharedUsername());
        assertEquals("s3cret", bridge.sharedPassword());
        bridge.clearSharedAccount();
        assertEquals("", bridge.sharedUsername());
        assertEquals("", bridge.sharedPassword());
    }

    @Test public void storedValueThatDoesNotDecryptReadsEmpty() {
        SharedAccountStore store = new SharedAccountStore(app);
        store.save("alice", "s3cret");
        String stored = app.getSharedPreferences("toolbox_settings", 0).getString("shared_account_password_enc", "");
        char last = stored.charAt(stored.length() - 2);
        String altered = stored.substring(0, stored.length() - 2) + (last == 'A' ? 'B' : 'A') + stored.charAt(stored.length() - 1);
        app.getSharedPreferences("toolbox_settings", 0).edit().putString("shared_account_password_enc", altered).commit();
        assertEquals("", store.password());
        assertEquals("alice", store.username());
    }

    @Test public void photoForAPageUpload() throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        Intent chooser = choose(answers);
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(output.toString().matches("content://asia\\.vincentlee\\.tools\\.captures/[0-9a-f-]{36}\\.jpg"));
        int grants = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        assertEquals(grants, camera.getFlags() & grants);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        }
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { output }, answers.get(0));
        try (Cursor cursor = app.getContentResolver().query(output, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(output.getLastPathSegment(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(controller.get()).receiveResult(choose(answers), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, answers.get(1));
        shadowOf(controller.get()).receiveResult(choose(answers), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    /** Plays a file input on the page; returns the chooser that the activity started. */
    private Intent choose(List<Uri[]> answers) {
        ValueCallback<Uri[]> callback = answers::add;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        return started.intent;
    }
}
