package naveen.call.flshlightalert;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Launcher activity: starts the receiver chain and the alarms, asks for the phone-state permission
 * and notification access, and shows the settings. Callreciver finishes it through instance.
 */
public class Main extends Activity {

    public static Main instance;
    private SharedPreferences prefs;
    private ViewGroup settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.main);

        BackgroundManager.getInstance().init(MyApplication.getAppContext()).startReciver();
        BackgroundManager.getInstance().startAlarmManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }
        if (!BackgroundManager.isNotificationListenerServiceEnabled(this)) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }

        // Each setting's view holds its key as tag and the default as its checked state or text.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = findViewById(R.id.settings);
        for (int i = 0; i < settings.getChildCount(); i++) {
            View view = settings.getChildAt(i);
            String key = (String) view.getTag();
            if (view instanceof CheckBox) {
                CheckBox box = (CheckBox) view;
                box.setChecked(prefs.getBoolean(key, box.isChecked()));
            } else if (view instanceof EditText) {
                EditText field = (EditText) view;
                field.setText(String.valueOf(prefs.getInt(key, Integer.parseInt(field.getText().toString()))));
            }
        }
    }

    /**
     * The Save button: writes every setting under its key; an empty number field keeps its stored
     * value.
     */
    public void save(View button) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.getChildCount(); i++) {
            View view = settings.getChildAt(i);
            String key = (String) view.getTag();
            if (view instanceof CheckBox) {
                editor.putBoolean(key, ((CheckBox) view).isChecked());
            } else if (view instanceof EditText && ((EditText) view).length() > 0) {
                editor.putInt(key, Integer.parseInt(((EditText) view).getText().toString()));
            }
        }
        editor.commit();
    }
}
