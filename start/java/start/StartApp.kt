/*
 * Runs the app as a program rather than checking it: a single test method launches the screen,
 * lets it run while camera frames are fed, and records the results. run advances the app in 50 ms
 * steps and calls noteTexts after each one. The seen counters and the snackbar set make each call
 * append only texts it has not recorded before. snap renders the windows to PNG files once the
 * launch and each image have run.
 */
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import com.ralleren.ivo.AppTest
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import ralleren.ivo.R
import java.io.File

/**
 * The start, not a test: runs the app with Robolectric as its host.
 *
 *     mvn -B test -Dtest=StartApp -Dframes=start/face.png,start/qr.png -Dout=target/start
 *
 * It does the host's part and no more. Through AppTest it starts the back-office stand-in on
 * 127.0.0.1, stores its URL as the app's server URL and gives the phone its device id; then it gives
 * the user's OK to the permissions and launches the manifest's launcher activity. The camera sees
 * each image named in frames (paths from the project folder) for a few seconds, as preview frames
 * the way the sensor delivers them (upside down: the app turns frames over itself). After the
 * launch (0) and after each image (1, 2, ...) it writes the activity window to out/screen-N.png and
 * an open dialog to out/dialog-N.png; the texts spoken, toasted and shown in snackbars go to
 * out/texts.txt.
 */
class StartApp : AppTest() {
    private val texts = ArrayList<String>()
    /**
     * A snackbar view is recorded only the first time it is found, compared by identity, so a
     * snackbar that stays on screen is written once.
     */
    private val snackbarsSeen = HashSet<View>()
    /**
     * The numbers of toasts and spoken texts already copied; only entries beyond them are
     * appended.
     */
    private var toastsSeen = 0
    private var spokenSeen = 0

    @Test
    fun start() {
        // Defaults to target/start when the out property is not set.
        val out = File(System.getProperty("out") ?: "target/start")
        out.mkdirs()
        // An unset or empty frames property gives no images; blank entries from stray commas are
        // dropped.
        val frames = System.getProperty("frames").orEmpty().split(',').filter { it.isNotBlank() }
        grantPermissions()
        val activity = launch().get()
        run(activity, 5000, null)
        snap(activity, out, 0, null)
        frames.forEachIndexed { i, path ->
            val picture = File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: throw IllegalArgumentException("Not an image: $path")
            // A y scale of -1 turns the picture upside down.
            val sensor = Matrix().apply { postScale(1f, -1f) }
            run(activity, 3000, Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, sensor, true))
            snap(activity, out, i + 1, picture)
        }
        // One text per line, each followed by a newline; with no texts the file is empty.
        File(out, "texts.txt").writeText(texts.joinToString("") { it + "\n" })
    }

    /** Lets the app run for the given time while the camera delivers the picture ten times a second. */
    private fun run(activity: Activity, millis: Long, picture: Bitmap?) {
        // Steps of 50 ms. For example, 3000 ms gives 60 steps, and frames on even steps give 30
        // frames, one every 100 ms.
        for (step in 0 until millis / 50) {
            // step is a Long because millis is, hence the comparison with 0L.
            if (picture != null && step % 2 == 0L) feedFrame(picture)
            idle(50)
            noteTexts(activity)
        }
    }

    private fun noteTexts(activity: Activity) {
        val toasts = shadowOf(app).shownToasts
        // The toast's text is read from ShadowToast's private field by reflection.
        val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
        toasts.drop(toastsSeen).forEach { texts += "toast: " + toastText.get(Shadow.extract(it)) }
        toastsSeen = toasts.size
        // Before any TextToSpeech exists there is nothing to record.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
            val spoken = shadowOf(it).spokenTextList
            spoken.drop(spokenSeen).forEach { text -> texts += "spoken: $text" }
            spokenSeen = spoken.size
        }
        // findViewById returns the first matching view, so only one snackbar is seen per step.
        val snackbar = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        if (snackbar != null && snackbarsSeen.add(snackbar)) texts += "snackbar: " + snackbar.text
    }

    /**
     * Draws the windows as they are laid out, with Robolectric's native graphics. A software canvas
     * clears the camera preview's TextureView: there the screen shows what the camera sees
     * (black before the first image), as a phone's compositor puts it in.
     */
    private fun snap(activity: Activity, out: File, n: Int, seen: Bitmap?) {
        val screen = draw(activity.window.decorView)
        val canvas = Canvas(screen)
        // DST_OVER draws beneath what is already there, so the picture shows only where the window
        // drawing left pixels transparent.
        val behind = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER) }
        val texture = activity.findViewById<View>(R.id.texture)
        // The texture's position in the window, where the picture is drawn.
        val at = IntArray(2).also { texture.getLocationInWindow(it) }
        if (seen != null) {
            canvas.drawBitmap(seen, null, Rect(at[0], at[1], at[0] + texture.width, at[1] + texture.height), behind)
        }
        // Black goes beneath everything, so any area still transparent becomes black, including
        // the preview before the first image.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OVER)
        save(screen, File(out, "screen-$n.png"))
        val dialog = ShadowDialog.getLatestDialog()
        // Only a dialog that is still showing is saved.
        if (dialog != null && dialog.isShowing) save(draw(dialog.window!!.decorView), File(out, "dialog-$n.png"))
    }

    /**
     * A view with a width or height of 0 makes createBitmap throw IllegalArgumentException.
     */
    private fun draw(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /**
     * PNG is lossless, so the quality value 100 has no effect here.
     */
    private fun save(bitmap: Bitmap, file: File) = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
