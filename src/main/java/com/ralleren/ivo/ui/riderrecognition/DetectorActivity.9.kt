package com.ralleren.ivo.ui.riderrecognition

import android.graphics.Bitmap
import android.graphics.RectF
import android.media.ImageReader
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.SpokenMessage
import com.ralleren.ivo.enumuration.FaceDirection
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    private var staticImageFaceDetector: FaceDetector? = null

    private lateinit var textToSpeech: TextToSpeech

    private val deleteSpokenMessageTimer: Timer = Timer()
    private var deleteSpokenMessageTimerTask: TimerTask? = null

    /**
     * This lock and condition hand off between the embedding worker thread and the caller waiting
     * in riderImageFromBackOfficeProcessing.
     */
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    fun updateBottomFaces(forceHide: Boolean, ivFace: ImageView, riderKey: String, faceBase64: String
    ) {
        try {
            if (forceHide) {
                runOnUiThread {
                    ivFace1.visibility = View.GONE
                    ivFace2.visibility = View.GONE
                    ivFace3.visibility = View.GONE
                }
            } else {
                // Unlike the forceHide branch, this one touches views directly, so the caller must
                // already be on the UI thread.
                ivFace.visibility = View.VISIBLE
                ivFace.tag = riderKey
                ivFace.setImageBitmap(
                    MyApplication.getInstance().utils.convertBase64ToBitmap(
                        faceBase64
                    )
                )
            }
        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                """[Exception in DetectorActivity:updateBottomFaces] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(
                "updateBottomFaces",
                exceptionMessage,
            )
        }
    }

    fun riderImageFromBackOfficeProcessing(
        recognition: SimilarityClassifier.Recognition,
        riderImage: Bitmap,
        threadName: String,
        faceDirection: FaceDirection,
        shallSignal: Boolean
    ) {
        try {
            val processRiderImage = Thread(
                {
                    cropFaceAndCreateEmbedding(
                        recognition,
                        riderImage,
                        faceDirection,
                        shallSignal
                    )
                },
                threadName
            )

            processRiderImage.start()

            // Wait for the embedding thread to signal, at most 2 seconds
            lock.withLock {
                // The return value is ignored, so a timeout and a signal look the same here. A
                // signal sent before this thread reaches await is not kept, so the 2-second limit
                // is what ends the wait in that case.
                condition.await(2, TimeUnit.SECONDS)
            }

            Log.d("ThreadLocking", System.currentTimeMillis().toString() + " - Released")

        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                "[Exception in DetectorActivity:riderImageFromBackOfficeProcessing] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(
                "RiderFacesVehicleBasedAPI",
                exceptionMessage
            )
        }
    }

    private fun cropFaceAndCreateEmbedding(
        recognition: SimilarityClassifier.Recognition,
        riderImage: Bitmap,
        faceDirection: FaceDirection,
        shallSignal: Boolean
    ) {
        try {
            val image = InputImage.fromBitmap(riderImage, 0)

            // process() is asynchronous, so this try only covers setup and the listener body runs
            // later outside it. When the detector is null nothing signals, and a waiting caller
            // returns only after its 2-second timeout.
            staticImageFaceDetector?.process(image)
                ?.addOnSuccessListener { faces ->

                    // Task completed successfully
                    if (faces.isEmpty()) {
                        Log.d("FacesBB", "${recognition.riderId} No Face found")

                        // Only the caller that is blocked in riderImageFromBackOfficeProcessing
                        // should be woken, which is why signalling depends on shallSignal.
                        if (shallSignal) {
                            lock.withLock {
                                condition.signal()
                            }
                        }

                        return@addOnSuccessListener
                    } else {
                        // Only the first detected face is cropped.
                        val croppedFace: Bitmap = getFaceFromImage(faces, riderImage)

                        // Each direction's crop is scaled to 112x112 before its embedding is
                        // created.
                        val finalFace =
                            Bitmap.createScaledBitmap(croppedFace, 112, 112, true)

                        when (faceDirection) {

                            FaceDirection.FRONT -> {
                                recognition.straightFaceBitmap = finalFace

                                recognition.faceBase64 =
                                    MyApplication.getInstance().utils.convertBitmapToBase64(
                                        finalFace
                                    )

                                // An existing front embedding is kept, so it is computed at most
                                // once per recognition.
                                if (recognition.extra == null) {
                                    recognition.extra =
                                        staticImageDetectorClassifier.createEmbeddings(
                                            finalFace,
                                            recognition
                                        )
                                }

                                // Only the front face is registered with the video classifier; the
                                // other directions just store their image and embedding on the
                                // recognition.
                                videoDetectorClassifier.register(
                                    recognition
                                )
                            }

                            FaceDirection.LEFT -> {
                                recognition.faceLeftImage = finalFace
                                recognition.leftFaceEmbedding =
                                    staticImageDetectorClassifier.createEmbeddings(
                                        finalFace,
                                        recognition
                                    )
                            }

                            FaceDirection.RIGHT -> {
                                recognition.faceRightImage = finalFace
                                recognition.rightFaceEmbedding =
                                    staticImageDetectorClassifier.createEmbeddings(
                                        finalFace,
                                        recognition
                                    )
                            }

                            FaceDirection.UP -> {
                                recognition.faceUpImage = finalFace
                                recognition.faceUpEmbedding =
                                    staticImageDetectorClassifier.createEmbeddings(
                                        finalFace,
                                        recognition
                                    )
                            }

                            FaceDirection.DOWN -> {
                                recognition.faceDownImage = finalFace
                                recognition.faceDownEmbedding =
                                    staticImageDetectorClassifier.createEmbeddings(
                                        finalFace,
                                        recognition
                                    )
                            }

                            else -> {}
                        }

                        if (shallSignal) {
                            lock.withLock {
                                condition.signal()
                            }
                        }
                    }
                }
        } catch (e: java.lang.Exception) {
            // This signals even on failure so the waiting caller is not held for the full timeout.
            if (shallSignal) {
                lock.withLock {
                    condition.signal()
                }
            }

            val exceptionMessage =
                "Exception in DetectorActivity:cropFaceAndCreateEmbedding: " + e.localizedMessage
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exceptionMessage)
        }
    }

    fun deleteSpokenMessage(trackingId: String) {
        try {
            val iterator = spokenMessages.iterator()

            while (iterator.hasNext()) {
                val obj: SpokenMessage? = iterator.next()

                // An entry is removed once calculateDateTimeDifference on its stored time is >= 0.
                // It is also removed when its tracking id matches. An empty trackingId only clears
                // these timed-out entries.
                if (obj != null) {
                    if (MyApplication.getInstance().utils.calculateDateTimeDifference(
                            obj.spokenTime, true
                        ) >= 0
                    ) {
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while looping.
                        iterator.remove()

                    } else if (trackingId.isNotEmpty() && trackingId == obj.trackingId) {
                        iterator.remove()
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "TTS",
                "Exception in DetectorActivity:deleteSpokenMessage: " + e.localizedMessage
            )
        }
    }

    private fun checkSpokenMessageToRemove() {
        try {
            // The earlier task is cancelled and purged so only one periodic task runs at a time.
            if (deleteSpokenMessageTimerTask != null) {
                deleteSpokenMessageTimerTask!!.cancel()
                deleteSpokenMessageTimer.purge()
            }
            deleteSpokenMessageTimerTask = object : TimerTask() {
                override fun run() {
                    deleteSpokenMessage("")
                    deleteUnknownRider()
                    recognitionTableEntry(false)
                }
            }

            // This runs on the Timer's own thread every 3 s, starting 3 s from now.
            deleteSpokenMessageTimer.scheduleAtFixedRate(
                deleteSpokenMessageTimerTask,
                3000,
                3000
            )

        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                "[Exception in DetectorActivity:checkSpokenMessageToRemove] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.showToast(
                this,
                exceptionMessage,
                true,
                "DetectorActivity"
            )
        }
    }

    private fun isSpokenMessage(messageToSpeak: String): Boolean {
        var isSpokenMsg = false

        try {
            for (obj in spokenMessages) {
                if (messageToSpeak == obj.message) {
                    isSpokenMsg = true
                    break
                }
            }

        } catch (e: java.lang.Exception) {
            isSpokenMsg = false
            MyApplication.getInstance().utils.writeLogFile(
                "TTS",
                "Exception in DetectorActivity:isSpokenMessage: " + e.localizedMessage
            )
        }

        return isSpokenMsg
    }

    private val spokenMessages = ArrayList<SpokenMessage>()
    private var messageToSpeak = ""
    fun messageToSpeak(trackingId: String, message: String, language: String) {
        try {
            messageToSpeak = message
            if (messageToSpeak.contains("#")) {
                messageToSpeak = messageToSpeak.split("#")[0]
            }
            if (messageToSpeak.contains("^")) {
                messageToSpeak = messageToSpeak.split("^")[0]
            }

            // The duplicate check uses the full message, but only the text before any '#' and then
            // '^' is spoken. For example, "Hello#a^b" is spoken as "Hello".
            if (!isSpokenMessage(message)) {
                spokenMessages.add(
                    SpokenMessage(
                        trackingId, message,
                        MyApplication.getInstance().utils.currentDataTime(
                            MyApplication.getInstance().utils.spokenMessageToRemove
                        )
                    )
                )

                // Only "es" in any case selects Spanish (Mexico); every other language code falls
                // back to US English.
                if (language.lowercase(Locale.ROOT) == "es") {
                    textToSpeech.setLanguage(Locale("spa", "MEX"))
                    textToSpeech.speak(messageToSpeak, TextToSpeech.QUEUE_ADD, null)
                } else {
                    textToSpeech.setLanguage(Locale.US)
                    textToSpeech.speak(messageToSpeak, TextToSpeech.QUEUE_ADD, null)
                }

                Log.d("messageToSpeak", messageToSpeak)

                // QUEUE_ADD appends rather than interrupts, and a 1000 ms silence follows each
                // message.
                textToSpeech.playSilentUtterance(1000, TextToSpeech.QUEUE_ADD, null)

            }
        } catch (e: java.lang.Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "TTS",
                "Exception in DetectorActivity:messageToSpeak: " + e.localizedMessage
            )
        }
    }

    private fun getFaceFromImage(faces: List<Face>, bitmap: Bitmap): Bitmap {
        return try {

            if (faces.isNotEmpty()) {
                // The copy is ARGB_8888, so the crop has that config whatever the source config
                // is.
                val bmap32 = bitmap.copy(Bitmap.Config.ARGB_8888, true)

                val faceBB = RectF(faces[0].boundingBox)

                // Negative x or y makes createBitmap throw, so the top-left corner is clamped at
                // 0. The right and bottom edges are not clamped; an overflow throws and the catch
                // returns the whole bitmap.
                if (faceBB.left < 0) {
                    faceBB.left = 0f
                }

                if (faceBB.top < 0) {
                    faceBB.top = 0f
                }

                // Square crop inset by 15% of the face height on each side
                val size = (faceBB.bottom - faceBB.top).toInt()
                val deltaSize = 0.15 * size
                val croppedSize = (size - 2 * deltaSize).toInt()

                Bitmap.createBitmap(
                    bmap32,
                    (faceBB.left + deltaSize).toInt(),
                    (faceBB.top + deltaSize).toInt(),
                    croppedSize,
                    croppedSize
                )
            } else {
                bitmap
            }


        } catch (e: java.lang.Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "DetectorActivity",
                "Exception in DetectorActivity:getFaceFromImage: " + e.localizedMessage
            )
            bitmap
        }
    }

    private var totalFaces = 0
    private var uniqueFaces = 0
    private var newFaces = 0
    private var totalKnownF = 0
    private var totalKnownL = 0
    private var totalKnownR = 0
    private var totalKnownU = 0
    private var totalKnownD = 0
    private var totalUnknownF = 0
    private var totalUnknownL = 0
    private var totalUnknownR = 0
    private var totalUnknownU = 0
    private var totalUnknownD = 0

    private var lastHour = "0"

    fun recognitionTableEntry(forcedEntry: Boolean) {
        try {
            val dateFormat =
                SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

            val hour = dateFormat.split(":")[0]
            val minute = dateFormat.split(":")[1]

            // The periodic task calls this every 3 s, so minute "00" is seen about 20 times. The
            // lastHour check writes once per hour, and a forced entry also updates lastHour.
            if (forcedEntry || (hour != lastHour && minute == "00")) {
                // This is the sum of all ten per-direction counters.
                val tKnown =
                    (totalKnownF + totalKnownL + totalKnownR + totalKnownU + totalKnownD + totalUnknownF + totalUnknownL + totalUnknownR + totalUnknownU + totalUnknownD).toString()

                // The line is tab-separated: the three face totals, five known counts (F, L, R, U,
                // D), five unknown counts in the same order, then tKnown.
                val recognitionData = totalFaces.toString() + "\t" +
                        uniqueFaces + "\t" +
                        newFaces + "\t" +
                        totalKnownF + "\t" +
                        totalKnownL + "\t" +
                        totalKnownR + "\t" +
                        totalKnownU + "\t" +
                        totalKnownD + "\t" +
                        totalUnknownF + "\t" +
                        totalUnknownL + "\t" +
                        totalUnknownR + "\t" +
                        totalUnknownU + "\t" +
                        totalUnknownD + "\t" +
                        tKnown

                MyApplication.getInstance().utils.writeLogFile(
                    "RecognitionResult",
                    recognitionData
                )

                lastHour = hour
            }
        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                """[Exception in DetectorActivity:recognitionTableEntry] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", exceptionMessage)
        }
    }
}
