package naveen.call.flshlightalert;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the receivers and services that start the alert chain.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
