/*
 * Handles handshake results for DetectorActivity. LOADING shows the progress bar. ERROR hides it,
 * logs and toasts the message, and launches a retry. SUCCESS applies the server reply: the
 * language, activation flag and driver name go into the shared app utils, and the activity's
 * activation status is updated. Only when activation is not required does it pick the base URL,
 * open the web socket, start the rider-face, affiliate and status-update schedules, copy the
 * settings into utils and preferences, load the spoken messages and speak the driver greeting. All
 * of this is global state, and several later calls read values set just before them.
 */
package com.ralleren.ivo.ui.riderrecognition

import android.graphics.RectF
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.IVOMessageToSpeak
import com.ralleren.ivo.data.models.responses.HandShakeResponse
import com.ralleren.ivo.services.websocket.WebSocketManager
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import com.ralleren.ivo.utils.Resource
import com.ralleren.ivo.utils.Status
import com.ralleren.ivo.utils.Utils
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.launch

/**
 * Observes the handshake request's Resource; the activity supplies the progress bar, view model
 * and the follow-up actions started on success.
 */
class HandShakeApiObserver(private val activity: DetectorActivity) : Observer<Resource<HandShakeResponse?>> {

    override fun onChanged(resource: Resource<HandShakeResponse?>) {
        resource?.let {
            when (resource.status) {
                Status.SUCCESS -> {
                    activity.progressBar.setVisibility(View.GONE);
                    if(resource.data != null){
                        val handShakeResponse = resource.data
                        // An empty language leaves the previously set appLanguage unchanged.
                        if(handShakeResponse.language.isNotEmpty()) {
                            MyApplication.getInstance().utils.appLanguage = handShakeResponse.language
                        }
                        // This error toast does not stop processing; the rest of the reply is
                        // still applied.
                        if(handShakeResponse.responseCode == -7){
                            Toasty.error(activity, handShakeResponse.responseMessage, Toast.LENGTH_LONG, true).show()
                        }
                        // Set before updateActivationStatus and read right after, so it gates the
                        // whole connection and settings block below.
                        MyApplication.getInstance().utils.isActivationRequired = handShakeResponse.isActivationRequired
                        MyApplication.getInstance().utils.driverName = handShakeResponse.driverName
                        activity.updateActivationStatus(handShakeResponse.responseMessage)
                        if(!MyApplication.getInstance().utils.isActivationRequired){
                                // A URL saved in preferences takes precedence and is used as
                                // stored. Without one, the server's sdhsapiurl is used with a
                                // slash appended if missing, so "api" becomes "api/".
                                if(MyApplication.getInstance().sharedPrefManager.getSDHSUrl() == ""){
                                    Utils.BASE_URL = if(handShakeResponse.settings.sdhsapiurl.endsWith("/")){
                                            handShakeResponse.settings.sdhsapiurl
                                    }else{
                                        handShakeResponse.settings.sdhsapiurl + "/"
                                    }
                                }else{
                                    Utils.BASE_URL = MyApplication.getInstance().sharedPrefManager.getSDHSUrl()
                                }
                                // The socket URL is BASE_URL + "ws/" + DEVICE_ID, which relies on
                                // BASE_URL ending in a slash. The manager is initialised before
                                // the view model connects.
                                WebSocketManager.init(Utils.BASE_URL + "ws/" + Utils.DEVICE_ID, activity)
                                activity.viewModel.connectWebSocket()
                                Utils.appRefreshFirstTime = true
                                activity.fetchRidersFacesScheduler()
                                activity.getAffiliates(true)

                                MyApplication.getInstance().utils.sdLogsPassword = handShakeResponse.settings.sdLogsPassword
                                MyApplication.getInstance().utils.IVOPassword = handShakeResponse.settings.ivoPassword
                                MyApplication.getInstance().utils.IVO_FCM_KEY = handShakeResponse.settings.ivofcmkey
                                MyApplication.getInstance().utils.IVOModeOfOperation = handShakeResponse.settings.ivoModeOfOperation
                                MyApplication.getInstance().utils.FACE_CONFIDENCE_LEVEL = handShakeResponse.settings.faceConfidenceLevel.toDouble()
                                MyApplication.getInstance().utils.IVODisableFaceDataSync = handShakeResponse.settings.ivoDisableFaceDataSync
                                MyApplication.getInstance().utils.TripListRefreshTime = handShakeResponse.settings.ivoTripListRefreshTimeInMins.toLong()
                                MyApplication.getInstance().utils.IVOAppStatusUpdateTimer = handShakeResponse.settings.ivoAppStatusUpdateTimer.toLong()
                                MyApplication.getInstance().utils.IVOReAttemptQRCScanTimer = handShakeResponse.settings.ivoReAttemptQRCScanTimer.toLong()
                                MyApplication.getInstance().utils.IVORemoveUnknownFaceTimer = handShakeResponse.settings.ivoRemoveUnknownFaceTimer.toInt()
                                MyApplication.getInstance().utils.IVORetryKnownRiderAOBTimer = handShakeResponse.settings.ivoRetryKnownRiderAOBTimer.toInt()
                                // Integer division truncates: an IVORemoveUnknownFaceTimer of 150
                                // gives 2, and anything below 60 gives 0.
                                MyApplication.getInstance().utils.SpokenMessageToRemove = MyApplication.getInstance().utils.IVORemoveUnknownFaceTimer/60
                                MyApplication.getInstance().sharedPrefManager.saveSettingPassword(handShakeResponse.settings.ivoPassword)
                                MyApplication.getInstance().sharedPrefManager.saveIvoOperationMode(MyApplication.getInstance().utils.IVOModeOfOperation.toInt())
                                // The server value is written only when preferences hold an empty
                                // string, so a value already stored locally is kept.
                                if(MyApplication.getInstance().sharedPrefManager.disableFacesDataSync.length == 0){
                                    MyApplication.getInstance().sharedPrefManager.disableFacesDataSync = MyApplication.getInstance().utils.IVODisableFaceDataSync
                                }
                                // The scheduler uses the IVOAppStatusUpdateTimer assigned a few
                                // lines above, so this call must stay after that assignment.
                                activity.ivoStatusUpdateScheduler(MyApplication.getInstance().utils.IVOAppStatusUpdateTimer)

                                // Each language group holds many messages; only those for app
                                // "IVO" with a non-blank msgID are kept. Each is stored under
                                // "msgID:lang" with its text trimmed, and every branch below uses
                                // that same key. A later duplicate of a key overwrites the earlier
                                // entry.
                                for (messages in handShakeResponse.messages) {
                                    for (msg in messages.msg){
                                        // The isBlank check also drops IDs made only of
                                        // whitespace, which isNotEmpty alone would let through.
                                        if(msg.appID == "IVO" && msg.msgID.isNotEmpty() && !msg.msgID.isBlank()){
                                            val messageKey = msg.msgID + ":" + messages.lang
                                            when(messageKey) {
                                                "invalidQRC:en" -> {
                                                    Utils.syncedVerbalMessages["invalidQRC:en"] = IVOMessageToSpeak(messages.lang, msg.message.trim())
                                                }
                                                "UnknownRemoveFaceMask:en" -> {
                                                    Utils.syncedVerbalMessages["UnknownRemoveFaceMask:en"] = IVOMessageToSpeak(messages.lang, msg.message.trim())
                                                }
                                                "InvalidRiderId:en" -> {
                                                    Utils.syncedVerbalMessages["InvalidRiderId:en"] = IVOMessageToSpeak(messages.lang, msg.message.trim())
                                                }
                                                "Greeting:en" -> {
                                                    Utils.syncedVerbalMessages["Greeting:en"] = IVOMessageToSpeak(messages.lang, msg.message.trim())
                                                }
                                                "AppUpdateDownloaded:en" -> {
                                                    Utils.syncedVerbalMessages["AppUpdateDownloaded:en"] = IVOMessageToSpeak(messages.lang, msg.message.trim())
                                                }
                                                "CouldNotRecognize:en" -> {
                                                    Utils.syncedVerbalMessages["CouldNotRecognize:en"] = IVOMessageToSpeak(messages.lang, msg.message.trim())
                                                }
                                                "DriverGreeting:en" -> {
                                                    Utils.syncedVerbalMessages["DriverGreeting:en"] = IVOMessageToSpeak(messages.lang, msg.message.trim())
                                                }
                                                else -> {
                                                    Utils.syncedVerbalMessages[msg.msgID + ":" + messages.lang] = IVOMessageToSpeak(messages.lang, msg.message.trim())
                                                }
                                            }
                                        }
                                    }
                                }
                            // This runs after the message map is filled, so the synced
                            // DriverGreeting text for the app language can be selected. An empty
                            // Recognition with confidence 1 and an empty RectF is passed because
                            // no face is involved here.
                            val greetingMessage = MyApplication.getInstance().utils.selectMessageFromVerbalList("DriverGreeting", MyApplication.getInstance().utils.appLanguage, "", SimilarityClassifier.Recognition("","","", 1f, RectF()))
                            activity.messageToSpeak("", greetingMessage, MyApplication.getInstance().utils.appLanguage)
                            // The whole response is written to the log file under the HandShakeAPI
                            // tag.
                            MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", handShakeResponse.toString())

                            // The download starts only when the server reports a new version and
                            // also sends a non-empty link.
                            if(handShakeResponse.newVersionAvailable && handShakeResponse.ivoAppDownloadLink.isNotEmpty()){
                                activity.downloadNewApp(handShakeResponse.ivoAppDownloadLink)
                            }
                        }
                    }
                }

                Status.ERROR -> {
                    // The retry runs in the activity's lifecycleScope, so it is cancelled when the
                    // activity is destroyed. The launch returns at once, so the lines below run
                    // before the retry does.
                    activity.lifecycleScope.launch {
                        retryHandShake(this@HandShakeApiObserver, resource)
                    }
                    activity.progressBar.setVisibility(View.GONE);
                    MyApplication.getInstance().utils.writeLogFile("HandShakeAPI", resource.message.toString())
                    Toasty.error(activity, "Error in HandShakeAPI :" + resource.message, Toast.LENGTH_LONG, true).show()

                }

                // The progress bar shown here is hidden again by both the SUCCESS and ERROR
                // branches.
                Status.LOADING -> activity.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a HandShakeRetryTask from the observer's activity and the failed resource and calls
     * it through its invoke operator.
     */
    private suspend fun retryHandShake(observer: HandShakeApiObserver, resource: Resource<HandShakeResponse?>) {
        HandShakeRetryTask(observer.activity, resource)()
    }
}
