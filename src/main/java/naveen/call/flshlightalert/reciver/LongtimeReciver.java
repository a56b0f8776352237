/*
 * On each broadcast it gets, this calls BackgroundManager.getInstance().init with the application
 * context and then startReciver, repeats init, and calls startAlarmManager. Any exception from
 * these calls is printed and swallowed.
 */
package naveen.call.flshlightalert.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import naveen.call.flshlightalert.BackgroundManager;
import naveen.call.flshlightalert.MyApplication;

public class LongtimeReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            BackgroundManager.getInstance().init(MyApplication.getAppContext()).startReciver();
            BackgroundManager.getInstance().init(MyApplication.getAppContext()).startAlarmManager();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
