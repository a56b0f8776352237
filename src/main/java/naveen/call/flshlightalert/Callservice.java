/*
 * Runs a foreground service that blinks the camera flash by toggling it from a Handler loop, with
 * on and off durations read from default SharedPreferences. onCreate stops the service when the
 * battery floor or the quiet-hours check fails. Otherwise it starts either an endless loop or a
 * loop capped at a set number of blinks. Each loop step calls toggle, and stopping the service
 * releases the camera and ends the process.
 */
package naveen.call.flshlightalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import naveen.call.flshlightalert.Utilities.YadavCameraManager;

public class Callservice extends Service {

    private boolean flashOn=false;
    private int repeatCount=1;
    private int blinkDelay;
    private SharedPreferences prefs;

    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_1",  getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CHANNEL_1");

            Notification notification = notificationBuilder.setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.flash)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .build();
            notificationManager.notify(1, notification);

            // Id 1 matches the cancel in onDestroy; below Android O the service is never made
            // foreground.
            startForeground(1, notification);

        }


    }


    private void turnOffFlash() {
        try {
            YadavCameraManager.getInstance().turnOffFlash();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        flashOn = false;
    }

    private void turnOnFlash() {
        try {
            YadavCameraManager.getInstance().turnOnFlash();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        flashOn = true;
    }

    /**
     * Returns false inside the quiet window, which runs from the onth/ontm time to the offth/offm
     * time, and returns true outside it or when dnd is off. Whole hours strictly inside the window
     * are checked first; the start and end hours are then decided by their minutes. With the
     * defaults of 6:00 to 18:00, 12:30 gives false, while exactly 6:00 and 18:00 give true.
     */
    Boolean isAllowedNow()
    {
        Boolean isact=prefs.getBoolean("dnd",false);
        if(!isact)
            return true;

        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int min = rightNow.get(Calendar.MINUTE);
        int onh=prefs.getInt("onth",6);
        int onm=prefs.getInt("ontm",0);
        int offh=prefs.getInt("offth",18);
        int offm=prefs.getInt("offtm",0);

        Log.e(""+hour,""+min);
        Log.e(""+onh,""+onm);
        Log.e(""+offh,""+offm);

        // When the start hour is later than the end hour, as in 22 to 6, the or branch puts both
        // hour 23 and hour 3 inside the window.
        if(onh <= offh ? (onh < hour && hour < offh) : (onh < hour || hour < offh))
                return false;

        if(onh== hour )
        {
            if(onm<min)
                return false;
        }
        else if(offh==hour)
        {
            if(offm>min)
                return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);

        }
        startInForeground();

        prefs= PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Setting b turns on a battery floor: with the default floor of 20, a level of 15 percent
        // stops the service before any blinking.
        if(prefs.getBoolean("b",false) && prefs.getInt("bat",20)>getBatteryLevel())
        {
            stopSelf();
        }
        else if(!isAllowedNow())
        {
            stopSelf();
        }
        else
        {

            try {
                YadavCameraManager.getInstance().init(this);


                if (prefs.getInt("call",1)==1) {

                    // Mode 1 reschedules itself with no limit, each run waiting the on or off
                    // duration of the state it just set.
                    final Handler handler = new Handler();
                    // The first post uses blinkDelay's initial value of 0, so the flash turns on
                    // at once. An exception inside a run skips the repost and ends the loop.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                blinkDelay = toggle();

                                handler.postDelayed(this, blinkDelay);
                                Log.e("blink", blinkDelay++ + "");

                            } catch (Exception e) {

                            }
                        }
                    }, blinkDelay);
                }
                else if (prefs.getInt("call",1)==2)
                {
                    final int limit=prefs.getInt("no",1);
                    final Handler repeatHandler = new Handler();
                    repeatHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {


                                // Each run toggles once, so limit blinks take limit*2 runs. With a
                                // limit of 3, the counter reaches 6 on the sixth run; that run
                                // requests the stop and turns the flash off after the third blink.
                                if (repeatCount++ == (limit*2))
                                    stopService(new Intent(getBaseContext(), Callservice.class));

                                blinkDelay = toggle();
                                repeatHandler.postDelayed(this, blinkDelay);
                                Log.e("blink", blinkDelay + "");

                            } catch (Exception e) {

                            }
                        }
                    }, blinkDelay);
                }


            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // runs onCreate and its checks again.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Log.e("Destroy", "on");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        }

        YadavCameraManager.getInstance().release();
        // System.exit ends the whole process, which also halts any pending Handler callbacks, so
        // the call after it is not reached.
        System.exit(0);
        super.onDestroy();

    }

    /**
     * Flips the flash and returns how long to hold the new state: the off preference after
     * switching off and the on preference after switching on, each 500 ms by default.
     */
    public int toggle() {
        if (flashOn) {
            blinkDelay=prefs.getInt("off",500);
            turnOffFlash();
            flashOn = false;
        } else
         {
             blinkDelay=prefs.getInt("on",500);
         turnOnFlash();
         flashOn = true;
        }
        return blinkDelay;
    }

    public int getBatteryLevel()
    {
        // Passing a null receiver returns the current sticky battery broadcast without registering
        // anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50 percent when the level is unavailable
        if(level == -1 || scale == -1) {
            return 50;
        }

        // Converts the level to a percent and truncates it: a level of 37 on a scale of 50 gives
        // 74.
        return (int)(((float)level / scale) * 100.0f);
    }


}
