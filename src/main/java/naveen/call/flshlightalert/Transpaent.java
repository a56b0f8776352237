package naveen.call.flshlightalert;

import android.app.Activity;
import android.os.Bundle;

/**
 * Translucent activity launched while a call rings; Callreciver finishes it through instance.
 */
public class Transpaent extends Activity {

    public static Transpaent instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
