package com.zenmebex.common.utils;

import android.content.Context;
import android.util.Log;

/**
 * 全局未捕获异常处理: logs any uncaught exception, then hands it on to the handler that was in
 * place before, so the platform's crash behaviour stays. In debug builds the full stack trace is
 * logged, otherwise only the thread and the message.
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "UnCeHandler";

    private static UnCeHandler instance;

    private final boolean debug;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private UnCeHandler(boolean debug) {
        this.debug = debug;
    }

    public static synchronized UnCeHandler getInstance(boolean debug) {
        if (instance == null) {
            instance = new UnCeHandler(debug);
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not chain the handler to itself.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (debug) {
            Log.e(TAG, "uncaught exception in " + thread.getName() + " (" + context.getPackageName() + ")", ex);
        } else {
            Log.e(TAG, "uncaught exception in " + thread.getName() + ": " + ex);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
