package com.galvizo.bdv.alarm;

import android.os.Handler;
import android.os.Looper;

import com.galvizo.bdv.activity.MainApp;
import com.galvizo.bdv.ws.WS_POOL;

/**
 * Polls the server for messages and programação once a minute on the main looper.
 */
public class Timers {

    private static final long INTERVALO_POOL = 60000;

    private static Handler handler;

    private static final Runnable pool = new Runnable() {
        public void run() {
            new WS_POOL(MainApp.getContext()).execute();
            handler.postDelayed(this, INTERVALO_POOL);
        }
    };

    /**
     * Re-arms the one timer: a pending run is dropped, so calls never add a second one.
     */
    public static void CarregaTimers() {
        if (handler != null)
            handler.removeCallbacks(pool);
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(pool, INTERVALO_POOL);
    }
}
