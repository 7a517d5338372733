/*
 * Provides helpers shared by the rider-recognition screens: storing and deleting recognized faces
 * through the Room rider-face DAO, drawing label text onto a bitmap, choosing and filling in
 * spoken messages, logging, toasts, device identification, permissions and time arithmetic.
 * Settings that change at run time sit on the instance, which other code reaches as
 * MyApplication.getInstance().utils, while the synced message map and the cached device ID live in
 * the companion and are shared by every instance. Every log line and error toast goes through
 * writeLogFile, which starts its writer thread lazily and replaces it once it has terminated.
 * currentDataTime and calculateDateTimeDifference use the same "dd/M/yyyy HH:mm:ss" US-locale
 * pattern, so output from one always parses in the other.
 */
package com.ralleren.ivo.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.FileWriterITC
import com.ralleren.ivo.classes.IVOMessageToSpeak
import com.ralleren.ivo.room.AppDataBase
import com.ralleren.ivo.room.RiderFace
import com.ralleren.ivo.room.RiderFaceDao
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.ui.riderrecognition.TTSListener
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier

import ralleren.ivo.R

import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class Utils {
    var isActivationRequired: Boolean = false
    /**
     * Created, started and replaced only inside writeLogFile, so callers never manage its
     * lifecycle.
     */
    private var fileWriter: FileWriterITC? = null
    var isLatestAppDownloaded: Boolean = false
    /**
     * Passed as the language to the detector screen's messageToSpeak by speakText.
     */
    var appLanguage: String = "en"
    var sdLogsPassword: String = "123456"
    var IVOPassword: String = "123456"
    var IVO_FCM_KEY: String = ""
    var IVOModeOfOperation: String = "2"
    var IVODisableFaceDataSync: String = "false"
    var TripListRefreshTime: Long = 120L
    var IVOAppStatusUpdateTimer: Long = 60L
    var IVOReAttemptQRCScanTimer: Long = 10L
    var IVORemoveUnknownFaceTimer: Int = 60
    var IVORetryKnownRiderAOBTimer: Int = 60
    var FACE_CONFIDENCE_LEVEL: Double = 0.75
    var SpokenMessageToRemove: Int = 1
    /**
     * Fills the {DriverName} placeholder, which replaceMessagePlaceHolder reads from the
     * application's shared Utils instance rather than from this one.
     */
    var driverName: String = ""


    /**
     * Inserts or updates one RiderFace row per riderId, and only when both riderId and faceBase64
     * are non-empty. The creation time is always reset to now, but the pickup time is set to five
     * minutes ahead only when none is present. Any exception, including requireNonNull on a null
     * riderName, is turned into a logged error toast and never propagates to the caller.
     */
    suspend fun saveFaceInLocalDb(
        context: Context,
        recognition: SimilarityClassifier.Recognition
    ) {
        try {
            if (recognition.riderId.isNotEmpty() && recognition.faceBase64.isNotEmpty()) {
                recognition.faceCreationTime = currentDataTime(0)
                if (recognition.pickUpDateTime == null)
                    recognition.pickUpDateTime = currentDataTime(5)
                // The extra data is serialized to a single JSON string so that it fits in one
                // column of the row.
                val extraJSONString: String = Gson().toJson(recognition.extra)
                val riderFace = RiderFace(
                    recognition.riderId,
                    recognition.programId,
                    Objects.requireNonNull(recognition.riderName),
                    recognition.faceBase64,
                    extraJSONString,
                    recognition.faceCreationTime,
                    recognition.pickUpDateTime,
                    recognition.trackingId,
                    recognition.color
                )
                val database = AppDataBase.getInstance(context)
                val riderFaceDao: RiderFaceDao = database.riderFaceDao()
                // A lookup by riderId decides between insert and update, so saving the same rider
                // again overwrites the earlier row instead of adding a second one.
                if (riderFaceDao.get(recognition.riderId) == null) {
                    AppDataBase.getInstance(context).riderFaceDao().insert(riderFace)
                } else {
                    AppDataBase.getInstance(context).riderFaceDao().update(riderFace)
                }

                // This runs only after the database write succeeds. calculateDateTimeDifference
                // falls back to this stored value when it is given an empty start time.
                MyApplication.getInstance().sharedPrefManager.saveDateTime(recognition.faceCreationTime)
            } else showToast(context, "Rider id or image is null", true, "Utils")
        } catch (e: Exception) {
            showToast(
                context,
                "[Exception in Utils:saveFaceInLocalDb:] [${e.localizedMessage}]".trimIndent(),
                true,
                "Utils"
            )
        }
    }

    /**
     * Draws each entry of lines as one centered row on a white bitmap whose size is labelRect's
     * width by labelBackgroundHeight. Lines are not wrapped, and rows that fall below the height
     * are clipped. Text size is the width divided by (maxChar - 2); for example, width 300 with
     * maxChar 12 gives 30 px.
     */
    fun drawMultilineText(
        isQRC: Boolean,
        lines: ArrayList<String>,
        maxChar: Int,
        labelRect: RectF, labelBackgroundHeight: Float
    ): Bitmap {
        val w: Int = labelRect.width().toInt()
        val h: Int = labelBackgroundHeight.toInt()
        val labelBitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(labelBitmap)
        canvas.drawColor(Color.WHITE)
        val paint: Paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.BLACK
        paint.textSize = labelRect.width() / (maxChar - 2)
        paint.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        paint.textAlign = Paint.Align.CENTER


        // This reads the static DetectorActivity.detectorActivity, so the method relies on that
        // screen having been set. The first baseline is 13sdp for QRC labels and 17sdp otherwise,
        // raised to 20sdp on screens at least 1920 px tall.
        val screenSize = getScreenWidthHeight(DetectorActivity.detectorActivity)
        var textHeightStart = DetectorActivity.detectorActivity.resources.getDimension(
            if (isQRC) R.dimen._13sdp else R.dimen._17sdp
        )
        if (screenSize.height >= 1920) {
            textHeightStart = DetectorActivity.detectorActivity.resources.getDimension(R.dimen._20sdp)
        }
        val textCenterX: Float = canvas.width / 2.0f
        lines.forEach { text ->
            var line = text
            // Red bold applies to lines that start with "Unknown", equal "Bad QRC" or contain
            // "mask", and blue bold applies to "Welcome On Board". These checks come first, so
            // they win over the ":Name" bold tag.
            if (line.startsWith("Unknown") || line.equals("Bad QRC") || line.contains("mask")) {
                paint.color = Color.RED
                paint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
            } else if (line.equals("Welcome On Board")) {
                paint.color = Color.BLUE
                paint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
            } else {
                paint.color = Color.BLACK
                if (line.endsWith(":Name"))
                    paint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                else
                    paint.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
            }

            // ":Name" is only a style marker and is removed before drawing; for example,
            // "Ann:Name" is drawn as "Ann".
            if (line.endsWith(":Name"))
                line = line.split(":Name")[0]

            canvas.drawText(
                line,
                textCenterX,
                textHeightStart, paint
            )
            // The baseline moves down by the font's full line height, because descent is positive
            // and ascent is negative.
            textHeightStart += (paint.descent() - paint.ascent())
        }
        return labelBitmap
    }

    /**
     * Rebuilds a RiderFace from the recognition and returns the DAO delete result. Unlike
     * saveFaceInLocalDb, it does not check the ID or the image first. If anything throws, it logs
     * the error and returns 0.
     */
    suspend fun deleteFaceFromDb(
        context: Context,
        recognition: SimilarityClassifier.Recognition
    ): Int =
        try {
            val extraJSONString: String = Gson().toJson(recognition.extra)
            val riderFace = RiderFace(
                recognition.riderId,
                recognition.programId,
                Objects.requireNonNull(recognition.riderName),
                recognition.faceBase64,
                extraJSONString,
                recognition.faceCreationTime,
                recognition.pickUpDateTime,
                recognition.trackingId,
                recognition.color
            )
            val database = AppDataBase.getInstance(context)

            database.riderFaceDao().delete(riderFace)
        } catch (e: Exception) {
            writeLogFile(
                "deleteFaceFromDb",
                "[Exception in Utils:deleteFaceFromDb:] [${e.localizedMessage}]".trimIndent()
            )
            0
        }

    /**
     * Returns the first entry whose key equals "msgKey:language" ignoring case and whose stored
     * langauge also matches, with its placeholders filled in. For example, msgKey "welcome" with
     * language "EN" matches the key "Welcome:en" when that entry's langauge is "en". Iterating a
     * ConcurrentHashMap does not throw ConcurrentModificationException if a sync changes the map
     * during the scan.
     */
    fun selectMessageFromVerbalList(
        msgKey: String,
        language: String,
        riderName: String,
        recognition: SimilarityClassifier.Recognition
    ): String {
        try {
            var entry: MutableMap.MutableEntry<String, IVOMessageToSpeak>
            val iterator = syncedVerbalMessages.iterator()
            while (iterator.hasNext()) {
                entry = iterator.next()
                val key: String = entry.key
                val value: IVOMessageToSpeak = entry.value
                if (key.equals(msgKey + ":" + language, true) && value.langauge.equals(
                        language,
                        true
                    )
                ) {
                    return replaceMessagePlaceHolder(value.message, riderName, recognition)
                }
            }
        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                "[Exception in Utils:selectMessageFromVerbalList:] [${e.localizedMessage}]".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(
                "TTS", exceptionMessage
            )
        }
        // Fall back to a direct lookup by "key:language"; a key missing there too gives no text
        val verbalMsg: IVOMessageToSpeak = syncedVerbalMessages[msgKey + ":" + language] ?: return ""
        return replaceMessagePlaceHolder(verbalMsg.message, riderName, recognition)
    }

    /**
     * Replaces every occurrence of each braced token, listed in the order below. The braces are
     * written as character classes so the regex matches them literally. A riderId of "0" is
     * treated as no ID and becomes empty text.
     */
    fun replaceMessagePlaceHolder(
        msg: String,
        riderName: String,
        recognition: SimilarityClassifier.Recognition
    ): String {
        var newMsg = msg
        try {
            newMsg = newMsg.replace(Regex("[{]CustName[}]"), riderName)
            val riderID = if (!recognition.riderId.equals("0")) recognition.riderId else ""
            newMsg = newMsg.replace(Regex("[{]RiderID[}]"), riderID)
            newMsg = newMsg.replace(Regex("[{]VehNo[}]"), MyApplication.getInstance().sharedPrefManager.vehicle)
            newMsg = newMsg.replace(Regex("[{]DriverName[}]"), MyApplication.getInstance().utils.driverName)
            newMsg = newMsg.replace(Regex("[{]ConfirmationNo[}]"), recognition.confirmationNo)
            newMsg = newMsg.replace(Regex("[{]PUDateTime[}]"), recognition.pickUpDateTime)
            newMsg = newMsg.replace(Regex("[{]PUAdd[}]"), recognition.puAddress)
            newMsg = newMsg.replace(Regex("[{]DOAdd[}]"), recognition.doAddress)

        } catch (e: Exception) {
            // On failure the message is returned without any replacement
            newMsg = msg
            MyApplication.getInstance().utils.writeLogFile(
                "TTS",
                "Exception in DetectorActivity:replaceMessagePlaceHolder: ${e.localizedMessage}"
            )
        }

        return newMsg
    }

    /**
     * The writer is recreated when it is missing or its thread has finished, and is then handed
     * the message. The same text also goes to Logcat with msgType as the tag. Failures are only
     * printed, so callers can log from catch blocks without the logging itself throwing.
     */
    fun writeLogFile(msgType: String, pMessage: String) {
        try {
            if (fileWriter == null || fileWriter!!.state == Thread.State.TERMINATED) {
                fileWriter = FileWriterITC()
                fileWriter!!.start()
            }
            fileWriter?.WriteinLogFile(msgType, pMessage)
            Log.d(
                msgType,
                pMessage
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Speaks message through the detector screen's messageToSpeak in the app language, then calls
     * onSpeakingDone. messageToSpeak always queues (QUEUE_ADD, which is 1), so queueMode is not
     * passed on.
     */
    fun speakText(ttsListener: TTSListener, message: String, queueMode: Int) {
        DetectorActivity.detectorActivity.messageToSpeak("", message, appLanguage)
        ttsListener.onSpeakingDone()
    }

    /**
     * Shows a Snackbar on view, using the long duration unless another is given.
     */
    fun snack(view: View, message: String, duration: Int = Snackbar.LENGTH_LONG) {
        Snackbar.make(view, message, duration).show()
    }

    /**
     * Error messages are written to the log before the toast is shown, so the log entry survives
     * even if showing the toast fails. On failure, the message is logged under "showToast" and a
     * generic toast is shown instead.
     */
    fun showToast(
        context: Context,
        message: String,
        isErrorMessage: Boolean,
        msgType: String
    ) {
        try {
            if (isErrorMessage)
                writeLogFile(msgType, message)
            MyApplication.getInstance().applicationContext
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        } catch (e: java.lang.Exception) {
            writeLogFile("showToast", message)
            Toast.makeText(context, "Exception in Utils:showToast", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the device ID cached in the companion, loading it from shared preferences first if
     * it is empty. The ID is looked up again only when a context is given and the cached value is
     * empty, the fallback "123123123123123", or "null". The lookup tries the telephony ID first.
     * If that fails, it uses ANDROID_ID on API 23 and above. Below that, it uses the Wi-Fi MAC
     * when Wi-Fi is on and ANDROID_ID otherwise. If any of these throws, the fallback value is
     * used.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getDeviceID(context: Context?): String {
        if (DEVICE_ID == "") DEVICE_ID = MyApplication.getInstance().sharedPrefManager.getDeviceID
        if ((DEVICE_ID == "" || DEVICE_ID == "123123123123123" || DEVICE_ID == "null") && context != null) {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val wifimanager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            DEVICE_ID = try {
                //noinspection deprecation
                manager.deviceId
            } catch (e: Exception) {
                ""
            }
            if (DEVICE_ID == "") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    DEVICE_ID = Settings.Secure.getString(
                        context.contentResolver, Settings.Secure.ANDROID_ID
                    )
                } else {
                    try {
                        if (wifimanager.isWifiEnabled) {
                            // WIFI already enabled then we will get mac address
                            val wInfo = wifimanager.connectionInfo
                            DEVICE_ID = wInfo.macAddress
                            MyApplication.getInstance().sharedPrefManager.saveDeviceID(DEVICE_ID)
                        } else {
                            DEVICE_ID = Settings.Secure.getString(
                                context.contentResolver, Settings.Secure.ANDROID_ID
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        DEVICE_ID = "123123123123123"
                    }
                }
            } else MyApplication.getInstance().sharedPrefManager.saveDeviceID(DEVICE_ID)
        }
        return DEVICE_ID
    }

    /**
     * Skips repeating the manufacturer when the model already starts with it, ignoring case; for
     * example, manufacturer "abc" with model "abc 5" gives "Abc 5", while model "X5" gives "Abc
     * X5".
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val modelLower = model.lowercase()
        val manufacturerLower = manufacturer.lowercase()
        return if (modelLower.startsWith(manufacturerLower))
            capitalize(model)
        else capitalize(manufacturer) + " " + model
    }

    /**
     * Returns the display size in pixels as reported by DisplayMetrics, so width and height follow
     * the current rotation.
     */
    fun getScreenWidthHeight(activity: Activity): Size {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /**
     * Returns one of the Configuration ORIENTATION_ constants.
     */
    fun getDeviceOrientation(activity: Activity): Int {
        return activity.resources.configuration.orientation
    }

    /**
     * Upper-cases only the first character and leaves the rest of the string unchanged.
     */
    private fun capitalize(s: String): String {
        if (s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else Character.toUpperCase(first).toString() + s.substring(1)
    }

    /**
     * Encodes as PNG, where the quality value has no effect, and uses NO_WRAP so the result
     * contains no line breaks. If encoding fails, it returns an empty string.
     */
    fun convertBitmapToBase64(bitmap: Bitmap): String {
        var retString = ""
        try {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            retString = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: java.lang.Exception) {
            val exceptionMessage =
                "Exception in Utils:convertBitmapToBase64: ${e.localizedMessage}"
            MyApplication.getInstance().utils.writeLogFile(
                "Utils", exceptionMessage
            )
        }
        return retString
    }

    /**
     * This is the inverse of convertBitmapToBase64. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException, and nothing here catches it.
     */
    fun convertBase64ToBitmap(base64ToConvert: String): Bitmap {
        val decodedBytes = Base64.decode(base64ToConvert, Base64.NO_WRAP)
        val options = BitmapFactory.Options()
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, options)
    }

    /**
     * The day is zero-padded but the month is not, matching the pattern that
     * calculateDateTimeDifference parses. A mintsToAdd of zero or less gives the current time.
     */
    fun currentDataTime(mintsToAdd: Int): String {
        var currentDateTimeObject = Date()
        if (mintsToAdd > 0) {
            val c = Calendar.getInstance()
            c.time = Date()
            c.add(Calendar.MINUTE, mintsToAdd)
            currentDateTimeObject = c.time
        }
        val sdf = SimpleDateFormat("dd/M/yyyy HH:mm:ss", Locale.US)
        return sdf.format(currentDateTimeObject)
    }

    /**
     * Builds a "month/day hour:minute:second.millis" stamp with every field zero-padded and no
     * year.
     */
    fun getHHMMSSms(): String {
        val calendar = Calendar.getInstance(Locale.US)
        val pMName = String.format(Locale.US, "%1\$tm", calendar)
        val pDName = String.format(Locale.US, "%1\$td", calendar)
        val pHH = String.format(Locale.US, "%1\$tH", calendar)
        val pMM = String.format(Locale.US, "%1\$tM", calendar)
        val pSS = String.format(Locale.US, "%1\$tS", calendar)
        val pMs = String.format(Locale.US, "%1\$tL", calendar)
        return "$pMName/$pDName $pHH:$pMM:$pSS.$pMs"
    }

    /**
     * Returns true only when at least one location permission and the camera, phone-state and
     * external-storage-write permissions are all granted.
     */
    fun checkPermission(context: Context): Boolean {
        return ((ContextCompat.checkSelfPermission(
            MyApplication.getContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            MyApplication.getContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(
                    MyApplication.getContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
                )
    }

    /**
     * Requests all five permissions in one dialog. The outcome reaches the activity's
     * onRequestPermissionsResult with permsRequestCode, for which the companion provides
     * PermissionRequestCode.
     */
    fun requestPermission(activity: Activity, permsRequestCode: Int) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            permsRequestCode
        )
    }


    /**
     * Parses the start time, or the time stored by saveFaceInLocalDb when the start is empty, and
     * compares it with the current time at seconds precision. Whole days are discarded. For
     * example, a gap of 26h15m30s returns 2 hours, or 930 seconds when seconds are requested. A
     * start time in the future gives negative values, because Kotlin's % keeps the sign. Text that
     * does not match the pattern throws ParseException.
     */
    @Throws(ParseException::class)
    fun calculateDateTimeDifference(startDateTime: String, timeNeededInSeconds: Boolean): Long {
        val format = SimpleDateFormat("dd/M/yyyy HH:mm:ss", Locale.US)
        val date1 = format.parse(
            startDateTime.ifEmpty {
                MyApplication.getInstance().sharedPrefManager.dateTime
            }
        )
        val date2: Date = format.parse(currentDataTime(0))

        val diffMillis: Long = date2.time - date1!!.time

        // Difference within a single day: whole hours, and the remaining part of the hour
        val hourMillis: Long = 1000L * 60 * 60
        val dayRemainder = diffMillis % (24 * hourMillis)
        val hours = dayRemainder / hourMillis
        val hourRemainder = dayRemainder % hourMillis

        if (timeNeededInSeconds) return TimeUnit.MILLISECONDS.toSeconds(hourRemainder)
        return hours
    }

    /**
     * These values are shared by all Utils instances and last for the whole process.
     */
    companion object {
        const val COL_SEPARATOR: Char = '^'
        const val PermissionRequestCode = 100
        var BASE_URL: String = "http://203.0.113.14:8084/api/"
        var AFF_ID: String = "-1"
        /**
         * The cache used by getDeviceID, where an empty string means the ID has not been resolved
         * yet.
         */
        var DEVICE_ID: String = ""
        /**
         * Keys follow the "msgKey:language" form that selectMessageFromVerbalList looks up.
         */
        val syncedVerbalMessages: ConcurrentHashMap<String, IVOMessageToSpeak> =
            ConcurrentHashMap<String, IVOMessageToSpeak>()
        var appRefreshFirstTime: Boolean = true
    }

}
