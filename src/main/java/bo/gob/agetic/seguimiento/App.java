package bo.gob.agetic.seguimiento;

import android.app.Application;
import android.content.Context;

/**
 * Application class; keeps the application context for code that has no other context at hand.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
