package com.ralleren.ivo;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralleren.ivo.storage.SharedPrefManager;
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity;
import com.ralleren.ivo.ui.riderrecognition.FetchRidersFacesTask;
import com.ralleren.ivo.ui.riderrecognition.IvoStatusUpdateTask;
import com.ralleren.ivo.utils.Utils;

import ralleren.ivo.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds process-wide state. The static context and instance stay null until onCreate runs.
 */
public class MyApplication extends Application {
    private static Context context;
    private static MyApplication mMyApplication;
    private final String TAG = "MyApplication";
    public SharedPrefManager sharedPrefManager;
    public String SENDER_ID = "";
    public String FcmTokenId = "";
    private Utils utils;

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static MyApplication getInstance() {
        return mMyApplication;
    }

    /**
     * Creates one shared Utils on the first call. onCreate calls this early so the catch blocks
     * below can log through it.
     */
    public Utils getUtils() {
        if (utils == null) {
            synchronized (Utils.class) {
                if (utils == null) {
                    utils = new Utils();
                }
            }
        }
        return utils;
    }

    @Override
    public void onCreate() {

        try {
            super.onCreate();
            // Context and instance are set first because the later steps and their error logging
            // read them.
            MyApplication.context = getApplicationContext();
            mMyApplication = this;
            getUtils();
            sharedPrefManager = SharedPrefManager.Companion.getInstance(context);
            // Runs after sharedPrefManager is assigned, since it reads the stored token from it.
            getOrUpdateFCM();
        } catch (Exception e) {
            String PrintException = "[Exception in MyApplication:onCreate()]" + " \n[" + e.getLocalizedMessage() +"]";
            MyApplication.getInstance().utils.writeLogFile(TAG, PrintException);
        }
    }

    /* Loads the stored FCM token and initializes Firebase */
    private void getOrUpdateFCM() {

        try {
            // Seeds the token with the stored value, so a token saved in an earlier run counts
            // before any fetch completes.
            FcmTokenId = sharedPrefManager.getFcmRegistrationKey();

            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setGcmSenderId(getString(R.string.project_number))
                    .setDatabaseUrl("project-db.example")
                    .setProjectId("YOUR_PROJECT_ID")
                    .build();

            // FirebaseApp has to be initialized before FirebaseMessaging.getInstance() is used in
            // registerFCMInBackground.
            FirebaseApp.initializeApp(this, options);
        } catch (Exception e) {
            String PrintException = "[Exception in MyApplication:getOrUpdateFCM()]" + " \n[" + e.getLocalizedMessage() +"]";
            MyApplication.getInstance().utils.writeLogFile(TAG, PrintException);
        }
    }

    /* Starts the rider face fetch for the activity, as FetchRidersFacesTask does */
    public void fetchRidersList(DetectorActivity activity) {
        new FetchRidersFacesTask(activity).run();
    }

    /* Sends the status update for the activity, as IvoStatusUpdateTask does */
    public void fetchRolloutList(DetectorActivity activity) {
        new IvoStatusUpdateTask(activity).run();
    }

    /* Fetches the FCM token and saves it, retrying until one is available */
    public void registerFCMInBackground(String senderId) {

        try {
            SENDER_ID = senderId;

            // getToken completes asynchronously, so the check below usually sees the stored token
            // or one set by an earlier callback, not this request's result.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            FcmTokenId = task.getResult();

                        }
                    });

            /* Note : Retry FCM after some time until a token is available */
            if(FcmTokenId != null && !FcmTokenId.isEmpty())
            {
                // Save FCM token id as key in shared preference
                sharedPrefManager.saveFcmRegistrationKEY(FcmTokenId);
            }
            else
            {
                // Each run that still finds no token schedules another, so retries repeat every 15
                // seconds until a non-empty token is saved. Each retry creates a new Timer, cancelled
                // by its one run.
                Timer timer = new Timer();
                TimerTask timertask = new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        // Passes the SENDER_ID stored by the call that scheduled this retry.
                        registerFCMInBackground(SENDER_ID);
                    }
                };
                // retry once after 15 seconds
                timer.schedule(timertask,15000);

            }
        } catch (Exception e) {
            String PrintException = "[Exception in MyApplication:registerFCMInBackground()]" + " \n[Error :" + e.getMessage() +"]";
            MyApplication.getInstance().utils.writeLogFile(TAG, PrintException);
        }

    }
}
