/*
 * Handles phone-state broadcasts. When a call rings and both "enablef" and "incomingcall" are on
 * (each defaults to true), it closes any open Main activity. Then, if the preference for the
 * current ringer mode allows it, it runs startCallAlert, which records call=1 and starts
 * Callservice. An idle or off-hook state, under the same two preferences, stops Callservice. The
 * fields are filled at the top of onReceive, so startCallAlert works only after onReceive has set
 * them.
 */
package naveen.call.flshlightalert.reciver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import naveen.call.flshlightalert.Callservice;
import naveen.call.flshlightalert.Main;
import naveen.call.flshlightalert.MyApplication;
import naveen.call.flshlightalert.Transpaent;

public class Callreciver extends BroadcastReceiver {
    /**
     * Reassigned on every onReceive. startCallAlert reads context and editor, so it must not run
     * before onReceive has set them.
     */
    private Context context;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    /**
     * Writes call=1 with a synchronous commit before anything is started. On API 26 and up it
     * opens Transpaent, requests Callservice, and then finishes Transpaent through its static
     * instance if that instance is non-null.
     */
    void startCallAlert() {

        try {
            editor.putInt("call",1);
            editor.commit();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent dialogIntent = new Intent(context, Transpaent.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an activity.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(dialogIntent);
            }
            MyApplication.getAppContext().startService(new Intent(context, Callservice.class));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {   Activity activity = Transpaent.instance;
                    if (activity != null) {
                        activity.finish();
                    }}catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onReceive(Context receiverContext, Intent callIntent) {
        pref = PreferenceManager.getDefaultSharedPreferences(receiverContext);
        editor = pref.edit();
        context = MyApplication.getAppContext();
        // Null when the extra is absent. Then none of the three state checks below matches and the
        // broadcast is ignored.
        String stateStr = callIntent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            Log.e("Call", "Ringing");
            if (pref.getBoolean("enablef", true)) {
                if (pref.getBoolean("incomingcall", true)) {
                    // Finishes the Main screen through its static reference before the alert path
                    // runs. An exception here is printed and does not stop the alert.
                    try {   Activity act = Main.instance;
                        if (act != null) {
                            act.finish();
                        }}catch (Exception e){
                        e.printStackTrace();
                    }

                    AudioManager audio = (AudioManager) receiverContext.getSystemService(Context.AUDIO_SERVICE);

                    // Only the preference for the current mode counts. For example, in vibrate
                    // mode only "vib" is read, and "silent" and "ring" are ignored. Any other
                    // ringer value matches no case and no alert starts.
                    switch (audio.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            if(pref.getBoolean("silent",true)){
                                startCallAlert();
                            }

                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if(pref.getBoolean("vib",true)) {
                                startCallAlert();
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            if(pref.getBoolean("ring",true)) {
                                startCallAlert();
                            }

                            break;
                    }

                }
            }
        }

        // Idle and off-hook both stop Callservice, so ending or answering the call ends the alert.
        // The disabling preferences are checked again here.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {

            Log.e("Call", "Idle");
            if (pref.getBoolean("enablef", true)) {
                if (pref.getBoolean("incomingcall", true)) {
                    try {

                        receiverContext.stopService(new Intent(receiverContext, Callservice.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            Log.e("Call", "offhook");

            if (pref.getBoolean("enablef", true)) {
                if (pref.getBoolean("incomingcall", true)) {
                    try {

                        receiverContext.stopService(new Intent(receiverContext, Callservice.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
