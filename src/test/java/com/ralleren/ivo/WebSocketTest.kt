/*
 * Tests the app's WebSocket link through the back office. sent reads the texts the device sent on
 * its socket, connections counts how often it connected, and pushCommand sends it a command.
 * launchConnected configures and launches the kiosk, then waits until the back office counts a new
 * connection for DEVICE_ID. Every check compares against a count taken beforehand.
 */
package com.ralleren.ivo

import com.ralleren.ivo.ui.riderrecognition.DetectorActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The WebSocket link to the back office (stand-in backoffice.BackOffice) and the commands it brings. */
class WebSocketTest : AppTest() {

    /**
     * Texts the device sends on its socket are recorded under ws/<device id>.
     */
    private fun sent() = backOffice.requests()["ws/$DEVICE_ID"].orEmpty()

    /**
     * Counts only fetch bodies that contain "VehNo", that is vehicle fetches, leaving out fetches
     * that page by faceindex.
     */
    private fun vehicleFetches() = backOffice.requests()["IVO/IVOFetchRiderFaces"].orEmpty().count { it.contains("VehNo") }

    /** A configured kiosk (affiliate and vehicle saved) started until its WebSocket is open. */
    private fun launchConnected(): DetectorActivity {
        // Counted before the launch, so only a connection made by this launch ends the wait.
        val connections = backOffice.connections(DEVICE_ID)
        configureKiosk()
        grantPermissions()
        val activity = launch().get()
        waitFor("WebSocket", 20000) { backOffice.connections(DEVICE_ID) > connections }
        return activity
    }

    /**
     * customData is inserted into the "data" object as it stands, so it has to begin with a comma,
     * as in removeRiderCommand.
     */
    private fun command(type: String, message: String, customData: String = "") =
        """{"data":{"MessageType":"$type","MessageTitle":"$type","Message":"$message"$customData}}"""

    /** J15: a pushed RemoveIVORiderFaces drops that rider's trip and fetches the faces again; acknowledged by its tag. */
    @Test
    fun removeRiderCommand() {
        val activity = launchConnected()
        // The remove command is sent only once faces are pulled and R1001 is in the list;
        // otherwise the later check that it is gone could pass by itself.
        waitFor("riders", 20000) { activity.facesPulledFromBackOffice && activity.riderListFromBackOffice.any { it.riderId == "R1001" } }
        idle(500)
        val fetches = vehicleFetches()
        // pushCommand adds a msgTag and returns it. It returns null when the device has no open
        // socket, which the next line rejects.
        val tag = backOffice.pushCommand(DEVICE_ID, command("RemoveIVORiderFaces", "Trip cancelled",
            ""","CustomData":{"riderid":"R1001","programid":"7","confirmationno":"5001"}"""))
        assertNotNull(tag)
        waitFor("rider removed", 15000) { activity.riderListFromBackOffice.none { it.riderId == "R1001" } }
        // Only the named rider's trip goes; R1002 stays.
        assertTrue(activity.riderListFromBackOffice.any { it.riderId == "R1002" })
        // The device acknowledges the command by sending "Msg_Ack=" followed by the tag.
        waitFor("acknowledgement", 15000) { sent().contains("Msg_Ack=$tag") }
        waitFor("new fetch", 15000) { vehicleFetches() > fetches }
    }

    /** J15: an AudioAnnouncement is spoken; a payload without "data" is logged and shown. */
    @Test
    fun announcementAndBadPayload() {
        launchConnected()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        backOffice.pushCommand(DEVICE_ID, command("AudioAnnouncement", "The bus leaves in five minutes"))
        waitFor("announcement", 15000) { tts.spokenTextList.contains("The bus leaves in five minutes") }

        backOffice.pushCommand(DEVICE_ID, """{"MessageType":"AudioAnnouncement","Message":"No data"}""")
        // The full text expected both in the toast and in the WebSocketManager log.
        val error = "[Exception in DetectorActivity:MessageListener:onMessage] [No value for data]"
        waitFor("error shown", 15000) { ShadowToast.showedToast(error) }
        assertTrue(ShadowLog.getLogsForTag("WebSocketManager").any { it.msg == error })
        // The message inside the payload without "data" must not be spoken.
        assertTrue(tts.spokenTextList.none { it == "No data" })
    }

    /** J16: pings are answered and the link stays open; dropped by the back office, the app connects again. */
    @Test
    fun pingsAnsweredAndReconnectAfterDrop() {
        launchConnected()
        val pings = sent().count { it == "PING_ECHO_REQ" }
        waitFor("ping", 15000) { sent().count { it == "PING_ECHO_REQ" } > pings }
        // Waits 3.5 s after the new ping, longer than the 3 s echo timeout, before checking that
        // no close was logged.
        idle(3500)
        val connections = backOffice.connections(DEVICE_ID)
        assertTrue(ShadowLog.getLogsForTag("SocketStatus").none { it.msg == "Close socket connection" })
        // Closes every connection and listens again on the same port, so a reconnect shows as a
        // higher connection count.
        backOffice.dropConnections()
        waitFor("reconnect", 20000) { backOffice.connections(DEVICE_ID) > connections }
    }

    /** J16: without a PING_ECHO_RESP within 3 s the app closes the link (and opens a new one). */
    @Test
    fun closedWithoutEcho() {
        try {
            // Set before the launch, so the first ping already goes unanswered.
            backOffice.setAnswerPings(false)
            launchConnected()
            val connections = backOffice.connections(DEVICE_ID)
            val pings = sent().count { it == "PING_ECHO_REQ" }
            waitFor("ping", 15000) { sent().count { it == "PING_ECHO_REQ" } > pings }
            val pinged = System.currentTimeMillis()
            waitFor("close", 15000) { ShadowLog.getLogsForTag("SocketStatus").any { it.msg == "Close socket connection" } }
            // 2500 ms leaves slack below the 3 s echo timeout.
            assertTrue(System.currentTimeMillis() - pinged >= 2500)
            waitFor("reconnect", 20000) { backOffice.connections(DEVICE_ID) > connections }
        } finally {
            // Restored even when an assertion fails, so later pings are answered again.
            backOffice.setAnswerPings(true)
        }
    }
}
