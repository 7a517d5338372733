package com.ralleren.ivo.ui.riderrecognition

import android.media.ImageReader
import android.util.Log
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.viewmodel.DetectorViewModel
import es.dmoral.toasty.Toasty
import ralleren.ivo.R
import org.json.JSONObject

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener,
    MessageListener {

    /**
     * A message that arrives before this is assigned throws here, and that exception is caught,
     * logged and toasted by onMessage.
     */
    lateinit var viewModel: DetectorViewModel

    private enum class DetectorMode {
        TF_OD_API
    }

    companion object {
        lateinit var detectorActivity: DetectorActivity
    }

    override fun onConnectSuccess() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection successful!!")
    }

    override fun onConnectFailed() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection failed")
        runOnUiThread {
            Toasty.error(this@DetectorActivity, "Socket connection failed".toString(), Toasty.LENGTH_LONG, true).show()
        }
    }

    override fun onClose() {
        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket closed successfully!!")
    }

    override fun onMessage(text: String) {
        // Parsing, dispatch and the catch block all run on the UI thread, so the error toast below
        // needs no extra runOnUiThread.
        runOnUiThread {
            try {

                // Expected payload:
                //{
                //  "data":{  "MessageType":"Info",
                //            "MessageTitle":"ACK",
                //            "Message":"TEST MESSAGE"
                //          }
                //}
                val dataObj = JSONObject(text).get("data") as JSONObject
                // JSONObject.get throws when a key is absent, so a payload missing MessageType or
                // Message is dropped into the catch below and none of the branches run.
                val messageType = dataObj["MessageType"]
                // Read only so that a missing title fails like the other fields
                val messageTitle = dataObj["MessageTitle"]
                val messageText = dataObj["Message"]

                val messageText1 = "$messageType:  $messageText"
                val messageText2 = "Web Socket: $messageType:  $dataObj"
                Log.d("onMessageJSONDATA", dataObj.toString())

                // MessageType is compared as a plain value, so matching is case-sensitive and
                // unknown types are ignored without a log.
                if (messageType == "IVOFetchRiderFaces") {
                    viewModel.onFetchRiderFaces(messageText1, messageText2)
                } else if (messageType == "RemoveIVORiderFaces") {
                    // CustomData and all three of its keys are required; getJSONObject and
                    // getString throw if any is missing, and then the view model is not called.
                    val jsonObj = dataObj.getJSONObject("CustomData")
                    val confirmationNo = jsonObj.getString("confirmationno")
                    val riderId = jsonObj.getString("riderid")
                    val programId = jsonObj.getString("programid")
                    viewModel.onRemoveRiderFace(riderId, programId, confirmationNo, messageText1, messageText2)
                }else if (messageType == "AudioAnnouncement") {

                    viewModel.onAudioAnnouncement(messageText.toString(),messageText2)
                }else if (messageType == "ResetCache") {

                    viewModel.onResetCache(messageText2)
                }else if (messageType == "SENDLOGS") {


                    viewModel.onSendLogsEmail(messageText.toString(), messageText2)
                }else if (messageType == "DropNear") {
                    viewModel?.onAudioAnnouncement(messageText.toString(), messageText2)
                    ivoStatusUpdateScheduler(10L)
                } else if (messageType == "DeviceActivated") {
                    viewModel?.onAudioAnnouncement(messageText.toString(), messageText2)
                    handShakeApi()
                }
            } catch (e: Exception) {
                val msg = "[Exception in DetectorActivity:MessageListener:onMessage] [${e.localizedMessage}]".trimIndent()
                MyApplication.getInstance().utils.writeLogFile("WebSocketManager", msg)
                Toasty.error(this@DetectorActivity, msg, Toasty.LENGTH_LONG, true).show()
            }
        }
    }

    private fun updateFacesFromLocalDB() {


    }

    override fun getLayoutId(): Int {
        return R.layout.tfe_od_camera_connection_fragment_tracking
    }
}
