/*
 * Turns every posted notification into a flash alert by storing mode 2 under "call" and starting
 * Callservice, unless "enablef" is stored false; a missing key counts as enabled.
 */
package naveen.call.flshlightalert;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Notification listener: each posted notification starts Callservice in mode 2, which blinks
 * "no" times.
 */
public class NotificationService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean("enablef", true)) {
            // commit writes synchronously, so the mode is stored before the service starts.
            pref.edit().putInt("call", 2).commit();
            startService(new Intent(this, Callservice.class));
        }
    }
}
