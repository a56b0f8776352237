/*
 * Schedules delayed broadcasts to the app's receivers through AlarmManager, and can also send one
 * immediately, using one shared instance that holds a Context. Callers take getInstance, call init
 * with a Context, and then call a start method. The two alarm methods check for that Context
 * first; if it is missing, the exception is only printed. startAlarmManager queues the short alarm
 * and then the long one, so a single call arms both.
 */
package naveen.call.flshlightalert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import naveen.call.flshlightalert.reciver.Bootreciver;
import naveen.call.flshlightalert.reciver.LongtimeReciver;
import naveen.call.flshlightalert.reciver.RepeatetReciver;

public class BackgroundManager {

    private static BackgroundManager mInstance;
    private Context ctx;
    /**
     * Delay in milliseconds: 15000 gives the short alarm 15 seconds, and the long alarm uses ten
     * times that, which is 150 seconds.
     */
    private static final int period = 15000;


    private BackgroundManager() {
    }

    private void checkContext() {
        if (ctx == null) {
            throw new RuntimeException("Context can not be null: Initialize context first");
        }
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards, so a
     * Context set once by init stays available to later callers.
     */
    public static BackgroundManager getInstance() {

        if (mInstance != null) {
            return mInstance;
        } else {
            mInstance = new BackgroundManager();
            return mInstance;
        }

    }

    public static boolean isNotificationListenerServiceEnabled(Context ctx) {
        return NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.getPackageName());
    }

    public BackgroundManager init(Context ctx) {
        this.ctx = ctx;
        return this;
    }

    public void startAlarmManager() {
        try {
            checkContext();
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ctx, Bootreciver.class);
            // Request code 111 together with this intent identifies the pending broadcast, so a
            // second call replaces the earlier 15 second alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 111, intent, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, pendingIntent);
            startAlarmManagerLongTime();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startAlarmManagerLongTime() {
        try {
            checkContext();
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ctx, LongtimeReciver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 122, intent, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (period * 10), pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startReciver() {
        try {
            Intent intent = new Intent(ctx, RepeatetReciver.class);
            ctx.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
