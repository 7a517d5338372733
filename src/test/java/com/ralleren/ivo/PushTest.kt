/*
 * Drives the app's push messaging service from inside the test. messagingService finds the service
 * the manifest registers for the messaging event and builds it with Robolectric. push then wraps
 * data pairs in a RemoteMessage intent and runs handleIntent on a separate thread. Each test polls
 * with waitFor until the push's effect shows: in the activity, in Robolectric's text-to-speech
 * shadow, in the log folder, or in the face fetch requests the back office records. Counts are
 * always taken before a push and compared afterwards, since earlier work may already have made
 * requests.
 */
package com.ralleren.ivo

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

class PushTest : AppTest() {
    /**
     * Recomputed on each read from app.cacheDir, so it follows the application of the running
     * test; the handlers write files named <tag>_Logs.txt here.
     */
    private val logs get() = File(app.cacheDir, "IVOLogs")

    /** The service the manifest names for push messages, as the messaging library starts it. */
    private fun messagingService(): FirebaseMessagingService {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // single() fails the test unless exactly one service answers the messaging action, so a
        // second registered service, or none, shows up here.
        val name = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
        // Generics are erased, so this cast is not checked at run time; it only lets setupService
        // be called with the class named in the manifest.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.setupService(Class.forName(name) as Class<FirebaseMessagingService>)
    }

    /** Hands the intent to the service on a worker thread, as the library's executor does. */
    private fun deliver(service: FirebaseMessagingService, intent: Intent) =
        Thread { service.handleIntent(intent) }.apply { start(); join() }

    /**
     * The pairs become the message's data map, and the intent gets the RECEIVE action, which marks
     * it as an incoming message rather than a new token.
     */
    private fun push(service: FirebaseMessagingService, vararg data: Pair<String, String>) =
        deliver(service, RemoteMessage.Builder("284019375562@fcm.googleapis.com").setData(mapOf(*data))
            .build().toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"))

    /**
     * Gives 0 while the back office has recorded no request on that path, so a count taken before
     * any fetch can still be compared.
     */
    private fun fetches() = backOffice.requests()["IVO/IVOFetchRiderFaces"]?.size ?: 0

    /** J15: push data messages reach the view model's handlers. */
    @Test
    fun pushCommandsReachTheViewModel() {
        app.sharedPrefManager.saveVehicle("VAN-7")
        grantPermissions()
        val activity = launch().get()
        idle()
        val service = messagingService()
        // A rider of the trip list, as face sync leaves it.
        val rider = SimilarityClassifier.Recognition("R1001", "Ann Lee", "", 0f, null)
        rider.programId = "7"; rider.confirmationNo = "C-1"; rider.trackingId = "3"
        activity.riderListFromBackOffice.add(rider)
        // Counted after the rider is added, so only fetches that follow the push raise the count.
        val before = fetches()

        push(service, "MessageType" to "RemoveIVORiderFaces",
            "CustomData" to """{"riderid":"R1001","programid":"7","confirmationno":"C-1"}""")
        // Both must hold: the rider whose riderid, programid and confirmationno match the values
        // set above is gone, and a new face fetch was made.
        waitFor("the rider dropped and faces fetched again", 20000) {
            activity.riderListFromBackOffice.isEmpty() && fetches() > before
        }

        push(service, "MessageType" to "AudioAnnouncement", "Message" to "Bus 7 is arriving")
        // Taken after the launch, so the last TextToSpeech created is the activity's.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        waitFor("the announcement spoken", 20000) { tts.lastSpokenText == "Bus 7 is arriving" }

        // The handlers log each command; SENDLOGS mails the log files there are.
        waitFor("the handlers' log", 20000) { File(logs, "DetectorViewModel_Logs.txt").exists() }
        // Sent only once the view model's log exists, so that file must be among the attachments.
        push(service, "MessageType" to "SENDLOGS", "Message" to "ops@example.com")
        var mail: Intent? = null
        waitFor("the log mail", 20000) { mail = shadowOf(activity).nextStartedActivity; mail != null }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail!!.action)
        assertEquals("ops@example.com", mail!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // lastPathSegment turns each attached Uri into a file name, so the check does not depend
        // on the Uri's folder part.
        val files = mail!!.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment }
        assertTrue(files.toString(), "DetectorViewModel_Logs.txt" in files)

        // refreshTripList takes the next push refresh 3 s after the last one, once that fetch is done.
        val allowed = activity.javaClass.getDeclaredField("allowPushUpdates").apply { isAccessible = true }
        // The private flag is read by reflection. The push waits until the flag is set and no face
        // refresh is running, so an earlier refresh cannot absorb this one and leave the count
        // unchanged.
        waitFor("the refresh done", 20000) { allowed.getBoolean(activity) && !activity.isRefreshFacesInProgress }
        val fetched = fetches()
        push(service, "MessageType" to "IVOFetchRiderFaces", "Message" to "refresh")
        waitFor("the next refresh", 20000) { fetches() > fetched }
    }

    /** J15: a push that comes before the screen is up is tried again until the screen takes it, on one thread at a time. */
    @Test
    fun pushBeforeTheScreenIsRetried() {
        // Threads of the default factory's scheduled executors, each waiting for its task.
        fun retryThreads() = Thread.getAllStackTraces().entries.filter { (thread, stack) ->
            thread.isAlive && thread.name.startsWith("pool-") && stack.any { it.className.endsWith("ScheduledThreadPoolExecutor\$DelayedWorkQueue") }
        }.map { it.key.name }
        // A process a push starts has no screen yet.
        DetectorActivity::class.java.getDeclaredField("detectorActivity").apply { isAccessible = true }.set(null, null)
        // Pool threads that already exist are removed by the set difference below, so only threads
        // created after the push are counted.
        val before = retryThreads()
        push(messagingService(), "MessageType" to "AudioAnnouncement", "Message" to "Doors closing")
        // Seven seconds leaves room for several retries; a result of at most one new waiting pool
        // thread means the retries share one executor rather than starting one per attempt.
        idle(7000)
        assertTrue(retryThreads().toString(), (retryThreads() - before.toSet()).size <= 1)
        grantPermissions()
        launch()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // contains is used because the freshly launched screen may speak other texts first.
        waitFor("the announcement spoken", 20000) { tts.spokenTextList.contains("Doors closing") }
    }

    /** J15: a new push token is saved, through a Firebase the app initialised itself. */
    @Test
    fun newTokenIsSaved() {
        // The NEW_TOKEN action makes the service treat the extra as a new token, not as a message.
        deliver(messagingService(), Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-42"))
        assertEquals("token-42", app.sharedPrefManager.fcmRegistrationKey)
        // A marker written after the token shows that the log writer has run. Only then does the
        // absence of MyApplication_Logs.txt show that nothing was logged under that tag.
        app.utils.writeLogFile("Marker", "end")
        waitFor("the log writer", 20000) { File(logs, "Marker_Logs.txt").exists() }
        assertFalse(File(logs, "MyApplication_Logs.txt").exists())
    }
}
