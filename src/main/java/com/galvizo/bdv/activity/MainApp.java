/*
 * Holds the single Application instance and runs app-wide setup once per process. onCreate stores
 * the instance, loads saved XML state through TrataInput, then calls start. Login also calls
 * start; a static flag makes the ANR watchdog and timer setup happen only on the first call. The
 * preference helpers read and write one private SharedPreferences file through the stored
 * instance, so they need onCreate to have run first.
 */
package com.galvizo.bdv.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.galvizo.bdv.alarm.Timers;
import com.galvizo.bdv.util.Statics;
import com.galvizo.bdv.util.TrataInput;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

public class MainApp extends Application {
    private static String TAG = MainApp.class.getSimpleName();
    /**
     * Set on the first start call and never cleared, so the setup inside start runs once per
     * process.
     */
    private static boolean start;

    private static MainApp instance = null;

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static MainApp getInstance() {
        return instance;
    }

    public static Context getContext(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        TrataInput.readXML(instance);

        start(instance);
    }

    public static void start(Context ctx) {
        try {
            if (!start) {
                start = true;

                // Reads the debuggable flag of the installed app. The ANR watchdog starts only in
                // non-debuggable builds, and it logs each error message through Statics.log.
                boolean isDebuggable = (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                Log.d(TAG, String.format("isDebuggable = %s", isDebuggable));

                if (!isDebuggable)
                    new ANRWatchDog()
                            .setANRListener(new ANRWatchDog.ANRListener() {
                                @Override
                                public void onAppNotResponding(ANRError error) {
                                    try {
                                        Statics.log(error.getMessage());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                Timers.CarregaTimers();
            }
            // Runs on every call, after the first-time setup, and logs the caller's class name.
            // Any exception here or during setup is only printed.
            Statics.log(ctx.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void putPreferences(String key, boolean value) {
        Log.v(TAG, "put getSharedPreferences " + key);
        // Mode 0 is the private mode, and the file is named "MainApp". apply updates the in-memory
        // values at once and writes to disk in the background.
        SharedPreferences settings = instance.getSharedPreferences("MainApp", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
        Log.d(TAG, "put getSharedPreferences " + key + " OK!");
    }

    public static void putPreferences(String key, String value) {
        Log.v(TAG, "put getSharedPreferences " + key);
        SharedPreferences settings = instance.getSharedPreferences("MainApp", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
        Log.d(TAG, "put getSharedPreferences " + key + " OK!");
    }

    public static String getPreferences(String key) {
        Log.v(TAG, "get getSharedPreferences " + key);
        SharedPreferences settings = instance.getSharedPreferences("MainApp", 0);
        // A missing key yields null here, while getPreferencesBool yields false.
        String s = settings.getString(key, null);
        Log.d(TAG, "get getSharedPreferences " + key + " OK!");
        return s;
    }

    public static boolean getPreferencesBool(String key) {
        Log.v(TAG, "get getSharedPreferences " + key);
        SharedPreferences settings = instance.getSharedPreferences("MainApp", 0);
        boolean s = settings.getBoolean(key, false);
        Log.d(TAG, "get getSharedPreferences " + key + " OK: " + s);
        return s;
    }
}
