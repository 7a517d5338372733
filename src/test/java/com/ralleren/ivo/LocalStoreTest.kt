/*
 * Checks what the app writes to local storage: log files under the cache's IVOLogs folder, the
 * crash path that logs an uncaught exception and schedules a relaunch, and rider faces kept in
 * Room. Each test triggers the app's own call and then reads the result back from the file system,
 * AlarmManager's shadow or the DAO, waiting where the write completes later.
 */
package com.ralleren.ivo

import android.app.AlarmManager
import com.ralleren.ivo.room.AppDataBase
import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.Permission

class LocalStoreTest : AppTest() {
    /**
     * A getter, so the folder is resolved against app.cacheDir on every use.
     */
    private val logs get() = File(app.cacheDir, "IVOLogs")

    /** J18: a log line lands in <type>_Logs.txt; a file past 2 MB is cut down to its newest part before the next line. */
    @Test
    fun logLinesLandInTheirTypeFile() {
        app.utils.writeLogFile("Type", "text")
        waitFor("Type_Logs.txt", 20000) { File(logs, "Type_Logs.txt").let { it.exists() && it.readText().contains("text") } }

        val big = File(logs, "Big_Logs.txt")
        // 2,100,000 characters plus a marker put the file past the 2 MB limit before the next
        // write.
        big.writeText("x".repeat(2_100_000) + "the newest line")
        app.utils.writeLogFile("Big", "after the cut")
        waitFor("Big_Logs.txt cut", 20000) { big.length() < 2_000_000 }
        // After the cut the file is under 2,000,000 bytes, the old last line survives, and the new
        // entry follows it after a blank line.
        assertTrue(big.readText().substringBeforeLast("\n\n").endsWith("the newest line"))
    }

    /** J18: an uncaught exception on a thread is logged and sets the alarm that relaunches DetectorActivity. */
    @Test
    fun crashSetsRelaunchAlarm() {
        // Saved so the default handler in place before launch is restored in finally.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        grantPermissions()
        launch()
        idle()
        // The handler ends the process with System.exit, which would end the test run too.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            // checkPermission allows everything, so only System.exit is turned into an exception
            // the test survives.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // join makes the handler finish on the crashing thread before the alarm is checked.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        } finally {
            System.setSecurityManager(null)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        val relaunch = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent }
            .single { it.component?.className == DetectorActivity::class.java.name }
        assertTrue(relaunch.getBooleanExtra("crash", false))
        waitFor("the crash log", 20000) { File(logs, "UncaughtExceptions_Logs.txt").let { it.exists() && it.readText().contains("boom") } }
    }

    /** J19: a rider face is stored, updated on a second save and deleted from Room. */
    @Test
    fun riderFaceIsSavedUpdatedAndDeleted() = runBlocking {
        val dao = AppDataBase.getInstance(app).riderFaceDao()
        val face = SimilarityClassifier.Recognition("J19-R1", "Ann Lee", "aGVsbG8=", 0f, null)
        face.extra = arrayOf(floatArrayOf(0.5f))
        // A second save with the same rider id must update the row rather than add one, and the
        // delete must report exactly one row removed.
        app.utils.saveFaceInLocalDb(app, face)
        assertEquals("Ann Lee", dao.get("J19-R1")!!.riderName)
        face.riderName = "Ann B. Lee"
        app.utils.saveFaceInLocalDb(app, face)
        assertEquals("Ann B. Lee", dao.get("J19-R1")!!.riderName)
        assertEquals(1, app.utils.deleteFaceFromDb(app, face))
        assertNull(dao.get("J19-R1"))
    }
}
