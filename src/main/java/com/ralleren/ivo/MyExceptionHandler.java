/*
 * Handles uncaught exceptions for one activity: it appends a timestamped crash message and stack
 * trace to the app log file, schedules DetectorActivity to relaunch with a "crash" extra about one
 * second later, then finishes the activity and exits with status 2.
 */
package com.ralleren.ivo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralleren.ivo.ui.riderrecognition.DetectorActivity;

import java.util.Arrays;

/* Note: Handles global exception */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public MyExceptionHandler(Activity a) {
        this.activity = a;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {

        try {
            //write log
            MyApplication.getInstance().getUtils().writeLogFile("UncaughtExceptions", MyApplication.getInstance().getUtils().getHHMMSSms() + "\n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()) + "\n\n\n");

            Intent intent = new Intent(activity, DetectorActivity.class);
            intent.putExtra("crash", true);
            // FLAG_UPDATE_CURRENT makes a matching pending intent with request code 0 take this
            // intent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity.getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) activity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // RTC counts wall-clock time without waking the device, so the relaunch fires one
            // second from now or at next wake.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            e.printStackTrace();
            activity.finish();
            // The alarm is held by the system, so it still fires after this process exits.
            System.exit(2);
        } catch (Exception e1) {
            // If relaunch setup fails, only the original crash is logged, without a timestamp, and
            // the process still ends.
            Log.d("AppCrashLog", "[Exception in MyExceptionHandler:uncaughtException] \n[" + e1.getLocalizedMessage() + "]");
            MyApplication.getInstance().getUtils().writeLogFile("UncaughtExceptions", "\n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()) + "\n\n\n");
            System.exit(2);
        }

    }
}
