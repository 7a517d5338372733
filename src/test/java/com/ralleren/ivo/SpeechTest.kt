/*
 * Launches the screen with permissions and calls the activity's messageToSpeak and the utils'
 * selectMessageFromVerbalList directly. Results are read from Robolectric's TextToSpeech shadow:
 * spokenTextList shows what was said and currentLanguage which locale was set.
 */
package com.ralleren.ivo

import com.ralleren.ivo.ui.riderrecognition.tflite.SimilarityClassifier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

class SpeechTest : AppTest() {
    /** J11: a message is spoken once, up to its '#' and '^', in English or in Spanish for "es", until it expires. */
    @Test
    fun messageIsSpokenOnceUntilItExpires() {
        grantPermissions()
        val activity = launch().get()
        idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The same text is offered twice; a single "Hello" in the list shows that the repeat was
        // held back and that the text after '#' was dropped.
        activity.messageToSpeak("", "Hello#a^b", "en")
        activity.messageToSpeak("", "Hello#a^b", "en")
        assertEquals(listOf("Hello"), tts.spokenTextList)
        assertEquals(Locale.US, tts.currentLanguage)
        activity.messageToSpeak("", "Hola", "es")
        assertEquals(listOf("Hello", "Hola"), tts.spokenTextList)
        // "es" selects a locale built from the three-letter codes, so Locale("es", "MX") would not
        // be equal to it.
        assertEquals(Locale("spa", "MEX"), tts.currentLanguage)

        // A remove-unknown-face timer under a minute (from the handshake) lets a message expire at once.
        app.utils.SpokenMessageToRemove = 0
        activity.messageToSpeak("", "Bye", "en")
        // The message is offered again on every poll, so it is spoken a second time as soon as the
        // app allows it.
        waitFor("Bye spoken again once expired", 20000) {
            activity.messageToSpeak("", "Bye", "en")
            tts.spokenTextList.count { it == "Bye" } == 2
        }
    }

    /** J11: verbal templates get the rider's name and id (none for id "0") and the vehicle. */
    @Test
    fun templatesFillRiderAndVehicle() {
        // Saved before the launch, so the DriverGreeting template can fill in VAN-7.
        app.sharedPrefManager.saveVehicle("VAN-7")
        grantPermissions()
        launch()
        idle()
        val rider = SimilarityClassifier.Recognition("R1001", "Ann Lee", "", 0f, null)
        assertEquals(
            "Hello Ann Lee, your rider ID: R1001 does not looks good to initiate onboarding process, please call our office.",
            app.utils.selectMessageFromVerbalList("InvalidRiderId", "en", "Ann Lee", rider)
        )
        // With rider id "0" the id is left out, which leaves two spaces after "ID:".
        rider.riderId = "0"
        assertEquals(
            "Hello Ann Lee, your rider ID:  does not looks good to initiate onboarding process, please call our office.",
            app.utils.selectMessageFromVerbalList("InvalidRiderId", "en", "Ann Lee", rider)
        )
        // The vehicle is filled in while the driver name stays empty; the rider's name does not go
        // into this template.
        assertEquals(
            "IVO Vehicle VAN-7, Driver  is now in service.",
            app.utils.selectMessageFromVerbalList("DriverGreeting", "en", "Ann Lee", rider)
        )
        // A message the back office has not given in the kiosk's language is no text.
        assertEquals("", app.utils.selectMessageFromVerbalList("DriverGreeting", "es", "Ann Lee", rider))
    }
}
