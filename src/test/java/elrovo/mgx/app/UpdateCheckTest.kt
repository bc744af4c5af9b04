/*
 * Exercises the app's update check against an HTTPS listener that the stub opens on port 443 with
 * a keystore from stubs; it serves the version file whose path AppTest set up. checkByHand records
 * the last check as now before launching, so the launch itself does not check, then presses Check
 * for updates in settings. Results arrive from another thread, so tests wait on the main looper
 * for a dialog or toast.
 */
package elrovo.mgx.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The update check against the stub's https://tasks.example/version.json. */
class UpdateCheckTest : AppTest() {
    private fun startVersionServer() = stub.startHttps(443, Path.of("stubs/tasks-example.p12"), "changeit".toCharArray())

    /** Settings, then Check for updates, as a person would. */
    private fun checkByHand(): MainActivity {
        AppPrefs.setLastUpdateCheck(app, System.currentTimeMillis())
        val a = launch()
        openSettings(a).findViewById<MaterialButton>(R.id.btnCheckUpdates)!!.performClick()
        return a
    }

    @Test fun manualCheckOffersNewerVersionAndDownloadOpensApk() {
        // versionCode 2 is newer than the installed code 1, so an offer appears, and the notes
        // become bullet lines under the version name.
        version.writeText("""{"versionCode":2,"versionName":"1.1.0","apk":"app-1.1.0.apk","notes":["Faster sync","Fixes"]}""")
        startVersionServer()
        val a = checkByHand()
        val settings = ShadowDialog.getLatestDialog()
        // The settings dialog stays the latest dialog until the offer opens, so the test waits for
        // a different one.
        waitFor { ShadowDialog.getLatestDialog() !== settings }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Version 1.1.0\n\n• Faster sync\n• Fixes", offer.findViewById<TextView>(android.R.id.message)!!.text)
        click(offer, DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The apk file name is resolved against the site that serves version.json.
        assertEquals("https://tasks.example/app-1.1.0.apk", started.dataString)
    }

    @Test fun manualCheckSaysUpToDateOrFailed() {
        // An equal versionCode of 1 counts as up to date and names 1.0.0.
        version.writeText("""{"versionCode":1,"versionName":"1.0.0"}""")
        startVersionServer()
        checkByHand()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.up_to_date, "1.0.0"), ShadowToast.getTextOfLatestToast())

        version.delete() // the server answers 404
        ShadowToast.reset()
        checkByHand()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.update_check_failed), ShadowToast.getTextOfLatestToast())

        stub.stop() // the server is down
        ShadowToast.reset()
        checkByHand()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.update_check_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test fun launchChecksOnlyWhenLastCheckIsOver12HoursOld() {
        version.writeText("""{"versionCode":2,"versionName":"1.1.0"}""")
        startVersionServer()
        // Eleven hours ago, 11 × 3,600,000 ms, is under the 12-hour limit.
        val recent = System.currentTimeMillis() - 11 * 3600_000L
        AppPrefs.setLastUpdateCheck(app, recent)
        launch()
        // Gives any background check half a second to post to the main looper before the test
        // looks for a dialog.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        // A skipped check leaves the stored time untouched.
        assertEquals(recent, AppPrefs.lastUpdateCheck(app))

        // At 13 hours old the launch checks, shows the offer and stamps the check time at or after
        // the moment before launch.
        AppPrefs.setLastUpdateCheck(app, System.currentTimeMillis() - 13 * 3600_000L)
        val before = System.currentTimeMillis()
        launch()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertTrue(AppPrefs.lastUpdateCheck(app) >= before)
    }
}
