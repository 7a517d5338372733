/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is stored on the application
 * object and then registered in the background. Each incoming data message is matched against a
 * fixed list of message types and handed to the view model, or to helper methods, of the activity
 * held in DetectorActivity.detectorActivity. Any exception that escapes that dispatch logs the
 * error and schedules the whole handling to run again three seconds later.
 */
package com.ralleren.ivo.services

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.d("FCM", "Refreshed token: $token")
        val application = MyApplication.getInstance()
        // The token is saved on the application before registration, so code that reads FcmTokenId
        // sees the new value even while registration is still running.
        application.FcmTokenId = token
        MyApplication.getInstance().registerFCMInBackground(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            // A missing key turns into the text "null", so a ResetCache message with no Message
            // field gives "ResetCache: null".
            var fireBaseMessage = remoteMessage.data["MessageType"] + ": " + remoteMessage.data["Message"].toString()
            var fireBaseMessagelog = "Firebase " + remoteMessage.data["MessageType"] + ": " + remoteMessage.data.toString()

            // A branch matches when any data value equals the type name or when MessageType equals
            // it. The branches are tested in order and only the first match runs.
            if (remoteMessage.data.values.contains("IVOFetchRiderFaces") || remoteMessage.data["MessageType"].equals("IVOFetchRiderFaces")) {
                DetectorActivity.detectorActivity.viewModel.onFetchRiderFaces(fireBaseMessage, fireBaseMessagelog)
            }
            else if (remoteMessage.data.values.contains("RemoveIVORiderFaces") || remoteMessage.data["MessageType"].equals("RemoveIVORiderFaces")) {
                try {
                    // A missing CustomData throws here and is caught by the inner catch below, so
                    // this branch logs the error without scheduling a retry.
                    var json: String = remoteMessage.data["CustomData"]!!
                    var confirmNo = ""
                    var riderId = ""
                    var programId = ""
                    // Each getString throws if its key is absent, which also lands in the inner
                    // catch before the view model is called.
                    confirmNo = JSONObject(json).getString("confirmationno")
                    riderId = JSONObject(json).getString("riderid")
                    programId = JSONObject(json).getString("programid")
                    DetectorActivity.detectorActivity.viewModel.onRemoveRiderFace(riderId, programId, confirmNo, fireBaseMessage, fireBaseMessagelog)
                }
                catch (e: Exception) {
                    val message = "[Exception in FireBaseMessagingService:onMessageReceived:RemoveIVORiderFaces][" + e.localizedMessage + "]"
                    MyApplication.getInstance().utils.writeLogFile("FireBaseMessagingService", message.trimIndent())
                }
            }
            else if (remoteMessage.data.values.contains("ResetCache") || remoteMessage.data["MessageType"].equals("ResetCache")) {
                DetectorActivity.detectorActivity.viewModel.onResetCache(fireBaseMessagelog)
            }
            else if (remoteMessage.data.values.contains("AudioAnnouncement") || remoteMessage.data["MessageType"].equals("AudioAnnouncement")) {
                DetectorActivity.detectorActivity.viewModel.onAudioAnnouncement(remoteMessage.data["Message"].toString(), fireBaseMessagelog)
            }
            else if (remoteMessage.data.values.contains("SENDLOGS") || remoteMessage.data["MessageType"].equals("SENDLOGS")) {
                // A missing or empty Message takes the else branch.
                if (!remoteMessage.data["Message"].isNullOrEmpty()) {
                    DetectorActivity.detectorActivity.viewModel.onSendLogsEmail(remoteMessage.data["Message"].toString(), fireBaseMessagelog)
                } else {
                    DetectorActivity.detectorActivity.viewModel.onSendLogsEmail("", fireBaseMessagelog)

                }
            }
            else if (remoteMessage.data.values.contains("DropNear")) {
                DetectorActivity.detectorActivity.viewModel.onAudioAnnouncement(remoteMessage.data["Message"].toString(), fireBaseMessagelog)
                // The announcement runs first, then the status update scheduler is called with 10.
                DetectorActivity.detectorActivity.ivoStatusUpdateScheduler(10)
            }
            else if (remoteMessage.data.values.contains("DeviceActivated")) {
                DetectorActivity.detectorActivity.viewModel.onAudioAnnouncement(remoteMessage.data["Message"].toString(), fireBaseMessagelog)
                DetectorActivity.detectorActivity.handShakeApi()
            } else {
                // Messages of any other type are not acted on; only their Message text is written
                // to the log file.
                val messageLogs = remoteMessage.data["Message"].toString()
                val application = MyApplication.getInstance()
                application.utils.writeLogFile("FireBaseMessagingService", messageLogs)
            }
        }
        catch (e: Exception) {
            // The retry is scheduled before the error is logged, and it repeats the full dispatch
            // for the same message.
            retryMessage(remoteMessage)
            val message = "[Exception in FireBaseMessagingService:onMessageReceived()] \n[" + e.localizedMessage + "]"
            MyApplication.getInstance().utils.writeLogFile("FireBaseMessagingService", message)
        }
    }

    private fun retryMessage(remoteMessage: RemoteMessage) {
        // Each retry gets its own executor and runs on that thread, not on the messaging thread.
        // The executor is shut down at once, so its thread ends after that one run.
        val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        scheduler.schedule({ onMessageReceived(remoteMessage) }, 3, TimeUnit.SECONDS)
        scheduler.shutdown()
    }
}
