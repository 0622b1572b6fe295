/*
 * As an uncaught-exception handler, it turns the throwable's full stack trace into text and starts
 * ExceptionActivity with it in a new, cleared task. It then kills its own process, so the crash
 * screen is all that keeps running.
 */
package com.selviza.vpn.view;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.selviza.vpn.activities.ExceptionActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows an uncaught exception's stack trace on ExceptionActivity, then ends the crashed process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Application context, so a handler that outlives the activity that built it does not keep
     * that activity alive.
     */
    private final Context context;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(context, ExceptionActivity.class);
        intent.putExtra("error", trace.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
