/*
 * Robolectric tests that drive each alert job from its entry point and check the outcome through
 * shadows. The entry points are the launcher activity, the boot broadcast, the keep-alive
 * receiver, the phone-state receiver, the notification listener and the blink service. Tests steer
 * the code by seeding the same default preferences it reads before building a component. Work
 * posted to the main looper only runs when a test calls idle, or idleFor with a set number of
 * milliseconds, which makes the blink timing exact to the millisecond.
 */
package naveen.call.flshlightalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;
import java.util.Calendar;

import naveen.call.flshlightalert.reciver.Callreciver;
import naveen.call.flshlightalert.reciver.RepeatetReciver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job from its start; ShadowCameraManager with one camera that has a flash is the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences that Main and NotificationService read and write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final CameraManager cameras = app.getSystemService(CameraManager.class);

    @Before
    public void setUp() throws Exception {
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Without FLASH_INFO_AVAILABLE set to true, YadavCameraManager.init finds no flash camera
        // and throws.
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        // Each test starts with the torch off, so torch() reports only what the code under test
        // switched on.
        cameras.setTorchMode("0", false);
        // RepeatetReciver keeps its receivers across broadcasts; each test has a new application.
        ReflectionHelpers.setStaticField(RepeatetReciver.class, "incomingReceiver", null);
    }

    // The start and the keep-alive.

    @Test
    public void mainStartsTheChainAndAsksForAccess() {
        // Taken before the chain starts, so the alarm times can be checked against it.
        long start = System.currentTimeMillis();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Index 0, because Main asks for a single permission.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Main opens these settings when listener access is not granted, and no access has been
        // granted in this test.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertChainStarted(start);
    }

    @Test
    public void bootStartsTheChain() {
        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertChainStarted(start);
    }

    /**
     * Checks the two keep-alive alarms, then that a ringing broadcast reaches a receiver that
     * starts Callservice.
     */
    private void assertChainStarted(long start) {
        idle();
        long elapsed = System.currentTimeMillis() - start;
        // The tolerance is the time the test took; with elapsed 40, an alarm at start+15030 passes
        // and one at start+15050 fails.
        assertEquals(start + 15000, alarmTo("Bootreciver"), elapsed);
        assertEquals(start + 150000, alarmTo("LongtimeReciver"), elapsed);
        // Sent to the application rather than to a receiver object, so it arrives only through a
        // receiver the app declares or the chain registered.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertStarted(Callservice.class, shadowOf(app).getNextStartedService());
    }

    private long alarmTo(String receiver) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The leading dot keeps a receiver name from matching a longer class name that merely
            // ends with it.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("." + receiver)) {
                return alarm.triggerAtTime;
            }
        }
        // No matching alarm gives -1, which can never equal the expected trigger time.
        return -1;
    }

    @Test
    public void repeatetReciverRebindsTheListenerOnlyWithAccess() {
        ComponentName listener = new ComponentName(app, NotificationService.class);
        // Without listener access, this run must leave the component state and the rebind count
        // untouched.
        app.sendBroadcast(new Intent(app, RepeatetReciver.class));
        idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(listener));
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount());

        // Grants access the way the secure setting stores it, as the flattened component name.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        app.sendBroadcast(new Intent(app, RepeatetReciver.class));
        idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(listener));
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());

        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertStarted(Callservice.class, shadowOf(app).getNextStartedService());
        // Both RepeatetReciver runs happened, yet one started service shows that only one
        // phone-state receiver is registered.
        assertNull("one alert for two broadcasts", shadowOf(app).getNextStartedService());
    }

    // The call alert and its end.

    @Test
    public void ringingStartsTheAlertUnlessAGateIsOff() {
        receive(TelephonyManager.EXTRA_STATE_RINGING);
        // Mode 1 marks a call alert, as opposed to mode 2 for notifications.
        assertEquals(1, prefs.getInt("call", 0));
        assertStarted(Transpaent.class, shadowOf(app).getNextStartedActivity());
        assertStarted(Callservice.class, shadowOf(app).getNextStartedService());

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Pairs each gate with the ringer mode in which it applies, so turning that gate off alone
        // must block the alert.
        String[] gates = {"enablef", "incomingcall", "ring", "vib", "silent"};
        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_NORMAL,
                AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        for (int i = 0; i < gates.length; i++) {
            prefs.edit().putBoolean(gates[i], false).commit();
            audio.setRingerMode(modes[i]);
            receive(TelephonyManager.EXTRA_STATE_RINGING);
            assertNull(gates[i], shadowOf(app).getNextStartedService());
            // Clearing restores every gate to its default before the next pair is tried.
            prefs.edit().clear().commit();
        }
    }

    @Test
    public void callserviceBlinksOnAndOffWithItsNotification() {
        prefs.edit().putInt("on", 300).putInt("off", 700).commit();
        Robolectric.buildService(Callservice.class).create();
        // The service is expected to post an ongoing notification under id 1 on CHANNEL_1.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("CHANNEL_1", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // With on 300 and off 700, the torch is lit after the first run, still lit at 299 ms, off
        // at 300, still off at 999, and lit again at 1000.
        idle();
        assertTrue(torch());
        idleFor(299);
        assertTrue(torch());
        idleFor(1);
        assertFalse(torch());
        idleFor(699);
        assertFalse(torch());
        idleFor(1);
        assertTrue(torch());
    }

    @Test
    public void idleAndOffhookStopCallservice() {
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            receive(state);
            // Each state is received on its own and must stop Callservice.
            assertStarted(Callservice.class, shadowOf(app).getNextStoppedService());
        }
    }

    // The notification alert.

    @Test
    public void postedNotificationStartsCallserviceInModeTwo() {
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        // null stands in for the notification because onNotificationPosted never reads it.
        listener.onNotificationPosted(null);
        assertEquals(2, prefs.getInt("call", 0));
        assertStarted(Callservice.class, shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("enablef", false).commit();
        listener.onNotificationPosted(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    // The blink rules.

    @Test
    public void notificationModeBlinksNoTimesThenStops() {
        // With "no" at 2, the test expects three runs 500 ms apart (on, off, on), with the service
        // stopping only after the last one; "on" and "off" are unset here.
        prefs.edit().putInt("call", 2).putInt("no", 2).commit();
        Robolectric.buildService(Callservice.class).create();
        boolean[] torchAfterRun = {true, false, true};
        for (boolean expected : torchAfterRun) {
            idle();
            assertEquals(expected, torch());
            assertNull(shadowOf(app).getNextStoppedService());
            idleFor(500);
        }
        assertStarted(Callservice.class, shadowOf(app).getNextStoppedService());
    }

    @Test
    public void doNotDisturbWindowStopsTheAlert() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int min = now.get(Calendar.MINUTE);
        // At 14:30, for example, 13:00 to 15:00 holds now and 15:00 to 16:00 does not.
        assertTrue("window holds now", stoppedBySelf(true, hour - 1, 0, hour + 1, 0));
        assertFalse("window later", stoppedBySelf(true, hour + 1, 0, hour + 2, 0));
        assertFalse("dnd off", stoppedBySelf(false, hour - 1, 0, hour + 1, 0));
        // At 14:30, a start of 14:29 has passed but 14:32 has not; an end of 14:32 is still ahead
        // but 14:29 is over.
        assertTrue("start hour, started", stoppedBySelf(true, hour, min - 1, hour + 2, 0));
        assertFalse("start hour, not yet", stoppedBySelf(true, hour, min + 2, hour + 2, 0));
        assertTrue("end hour, not over", stoppedBySelf(true, hour - 2, 0, hour, min + 2));
        assertFalse("end hour, over", stoppedBySelf(true, hour - 2, 0, hour, min - 1));
        // The start lies after the end, so the window wraps past midnight; at 14:30 it is 13:00 to
        // 12:00 the next day, and at 05:30 it is 07:00 to 06:00, and both hold now.
        int overnight = hour < 12 ? hour + 2 : hour - 1;
        assertTrue("overnight window holds now", stoppedBySelf(true, overnight, 0, overnight - 1, 0));
        // At 14:30 the window 15:00 to 13:00 wraps midnight but leaves out the present time.
        assertFalse("overnight window later", stoppedBySelf(true, hour + 1, 0, hour - 1, 0));
    }

    private boolean stoppedBySelf(boolean dnd, int onth, int ontm, int offth, int offtm) {
        prefs.edit().putBoolean("dnd", dnd).putInt("onth", onth).putInt("ontm", ontm)
                .putInt("offth", offth).putInt("offtm", offtm).commit();
        // create runs onCreate, so this reports whether the service stopped itself while starting.
        return shadowOf(Robolectric.buildService(Callservice.class).create().get()).isStoppedBySelf();
    }

    @Test
    public void batterySaverStopsTheAlertBelowItsLevel() {
        // With the saver on and its level at 20, a battery level of 10 % must stop the alert
        // before the torch lights, and 50 % must not.
        prefs.edit().putBoolean("b", true).putInt("bat", 20).commit();
        assertTrue(stoppedAtBattery(10));
        assertFalse(torch());
        assertFalse(stoppedAtBattery(50));
        idle();
        assertTrue(torch());
    }

    private boolean stoppedAtBattery(int level) {
        // Sticky, so the last battery state stays available to a later registration; here 10 of a
        // scale of 100 is 10 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        return shadowOf(Robolectric.buildService(Callservice.class).create().get()).isStoppedBySelf();
    }

    // The settings.

    @Test
    public void savedSettingsDriveTheAlert() {
        // A stored value must replace the default the layout gives the field.
        prefs.edit().putInt("bat", 35).commit();
        ViewGroup settings = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.settings);
        CheckBox enablef = settings.findViewWithTag("enablef");
        EditText bat = settings.findViewWithTag("bat");
        assertTrue(enablef.isChecked());
        assertFalse(((CheckBox) settings.findViewWithTag("dnd")).isChecked());
        assertEquals("35", bat.getText().toString());
        // Nothing stored "on", so the field keeps the text from the layout.
        assertEquals("500", ((EditText) settings.findViewWithTag("on")).getText().toString());

        enablef.setChecked(false);
        ((EditText) settings.findViewWithTag("on")).setText("300");
        // save skips an empty number field, so "bat" keeps its stored 35.
        bat.setText("");
        // The test relies on the last child of the settings group being the Save button.
        settings.getChildAt(settings.getChildCount() - 1).performClick();
        assertEquals(35, prefs.getInt("bat", 0));

        idle();
        // Drops the services Main started while it was set up, so the next check sees only what
        // the ringing broadcast starts.
        shadowOf(app).clearStartedServices();
        receive(TelephonyManager.EXTRA_STATE_RINGING);
        // The saved "enablef" false now blocks the call alert.
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildService(Callservice.class).create();
        idle();
        idleFor(300);
        // The saved on time of 300 ms replaced 500, so the torch is already off after 300 ms.
        assertFalse(torch());
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private void receive(String state) {
        // Calls the receiver directly, bypassing registration and the broadcast queue.
        new Callreciver().onReceive(app, phoneState(state));
    }

    private static void assertStarted(Class<?> component, Intent intent) {
        // A null intent fails here with an exception instead of an assertion message.
        assertEquals(component.getName(), intent.getComponent().getClassName());
    }

    private boolean torch() {
        return shadowOf(cameras).getTorchMode("0");
    }

    private static void idle() {
        // Runs every task on the main looper that is due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the looper clock forward by the given milliseconds and runs the tasks that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
