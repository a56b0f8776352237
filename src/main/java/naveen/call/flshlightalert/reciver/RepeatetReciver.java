/*
 * Each broadcast replaces the previously registered Callreciver and Bootreciver with new instances
 * on the application context. It then asks the system to rebind NotificationService when
 * BackgroundManager reports the listener enabled. The static fields carry the instances from one
 * run to the next, which is how a later run finds what to unregister. Registration and rebinding
 * sit in separate try blocks, so an exception while registering does not skip the rebind attempt.
 */
package naveen.call.flshlightalert.reciver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.telephony.TelephonyManager;

import naveen.call.flshlightalert.BackgroundManager;
import naveen.call.flshlightalert.MyApplication;
import naveen.call.flshlightalert.NotificationService;

/**
 * Registers Callreciver and Bootreciver at runtime, then tries to rebind the notification
 * listener. Every broadcast replaces the last one's receivers with new instances of both.
 */
public class RepeatetReciver extends BroadcastReceiver {

    /**
     * Static so that a later onReceive, possibly on a different RepeatetReciver object, still sees
     * the receivers registered earlier. Both are null until the first run reaches these
     * assignments.
     */
    private static Callreciver incomingReceiver;
    private static Bootreciver bootReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // Registration and unregistration both go through the application context, so a later
            // run unregisters from the same context that registered.
            context = MyApplication.getAppContext();
            // Drops the receivers that the last broadcast registered, so each event is handled once.
            if (incomingReceiver != null) {
                // Both calls are guarded by the null check on incomingReceiver alone. If either
                // throws, the catch below skips all re-registration for this broadcast, although
                // tryReconnectService still runs.
                context.unregisterReceiver(incomingReceiver);
                context.unregisterReceiver(bootReceiver);
            }
            // The same receiver object is registered with several filters. A single
            // unregisterReceiver call on it later removes every one of those registrations.
            incomingReceiver = new Callreciver();
            IntentFilter phoneStateFilter = new IntentFilter();
            phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            phoneStateFilter.addAction(TelephonyManager.EXTRA_STATE_RINGING);
            phoneStateFilter.addAction(TelephonyManager.EXTRA_STATE_IDLE);
            phoneStateFilter.addAction(TelephonyManager.EXTRA_STATE_OFFHOOK);
            phoneStateFilter.addDataScheme("package_name");
            // From API 26 the single-action filters pass RECEIVER_NOT_EXPORTED. phoneStateFilter
            // uses the two-argument overload on both branches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(incomingReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(incomingReceiver, new IntentFilter(TelephonyManager.EXTRA_STATE_RINGING), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(incomingReceiver, new IntentFilter(TelephonyManager.EXTRA_STATE_IDLE), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(incomingReceiver, new IntentFilter(TelephonyManager.EXTRA_STATE_OFFHOOK), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(incomingReceiver, phoneStateFilter);
            } else {
                context.registerReceiver(incomingReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                context.registerReceiver(incomingReceiver, new IntentFilter(TelephonyManager.EXTRA_STATE_RINGING));
                context.registerReceiver(incomingReceiver, new IntentFilter(TelephonyManager.EXTRA_STATE_IDLE));
                context.registerReceiver(incomingReceiver, new IntentFilter(TelephonyManager.EXTRA_STATE_OFFHOOK));
                context.registerReceiver(incomingReceiver, phoneStateFilter);
            }


            bootReceiver = new Bootreciver();


            // Holds both boot actions together, which the two single-action registrations below
            // also cover one by one.
            IntentFilter bootFilter = new IntentFilter();
            bootFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            bootFilter.addAction("android.intent.action.QUICKBOOT_POWERON");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(bootReceiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(bootReceiver, new IntentFilter("android.intent.action.QUICKBOOT_POWERON"), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(bootReceiver, bootFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(bootReceiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
                context.registerReceiver(bootReceiver, new IntentFilter("android.intent.action.QUICKBOOT_POWERON"));
                context.registerReceiver(bootReceiver, bootFilter);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Runs even when registration failed. context is the application context whenever the
            // assignment at the top of the first block ran.
            tryReconnectService(context);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    /**
     * Does nothing unless BackgroundManager reports the notification listener as enabled for this
     * context.
     */
    public void tryReconnectService(Context context) {

        if (BackgroundManager.isNotificationListenerServiceEnabled(context)) {
            // Toggle the listener component off and on so the system rebinds it
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(context, NotificationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // Both calls pass DONT_KILL_APP so the state change does not stop the app's process.
            // The enabled state is applied last, which leaves the component enabled.
            pm.setComponentEnabledSetting(new ComponentName(context, NotificationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            // requestRebind exists only from API 24 (N). On older versions only the disable and
            // enable toggle is done.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                NotificationListenerService.requestRebind(new ComponentName(context, NotificationService.class));
            }
        }
    }
}
