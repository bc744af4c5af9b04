/*
 * Opens the settings dialog through the AZApp bridge and checks what its controls do. The
 * notifications switch cancels or re-enqueues the rx-notify poll, and the server field validates
 * and normalizes the address and reloads. Clear cache empties the WebView, and Sign out asks for
 * confirmation before loading the logout page. pollStates collects the state of every WorkInfo
 * under the unique work name.
 */
package elrovo.mgx.app

import android.content.DialogInterface
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings dialog, its cache clearing and sign-out, opened as the page opens it, used as a person would. */
class SettingsTest : AppTest() {
    private fun pollStates() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("rx-notify").get().map { it.state }.toSet()

    @Test fun settingsShowAndSave() {
        val a = launch()
        val d = openSettings(a)
        assertTrue(d.findViewById<MaterialSwitch>(R.id.switchNotifications)!!.isChecked)
        assertEquals(server, d.findViewById<TextInputEditText>(R.id.editServer)!!.text.toString())
        // The version line combines the version name 1.0.0 with the version code 1.
        assertEquals("Version 1.0.0 (1)", d.findViewById<TextView>(R.id.txtVersion)!!.text.toString())
        d.dismiss()

        saveSettings(a, notificationsOn = false)
        // Switching notifications off leaves the unique work only cancelled.
        assertEquals(setOf(WorkInfo.State.CANCELLED), pollStates())
        saveSettings(a, notificationsOn = true)
        // Switching them on enqueues the work again; the cancelled record may still be listed, so
        // only membership is checked.
        assertTrue(WorkInfo.State.ENQUEUED in pollStates())

        AppPrefs.setCursor(app, "7")
        webView(a).loadUrl("$server/list.php")
        saveSettings(a) // unchanged address: nothing happens
        assertEquals("$server/list.php", web(a).lastLoadedUrl)
        assertEquals("7", AppPrefs.cursor(app))

        for (bad in listOf("", "not a server")) {
            ShadowToast.reset()
            // Empty and unparseable addresses are refused with a toast and leave the saved server
            // as it was.
            saveSettings(a, bad)
            assertEquals(app.getString(R.string.invalid_server), ShadowToast.getTextOfLatestToast())
            assertEquals(server, AppPrefs.server(app))
        }

        // A bare host with a trailing slash is saved as https with the slash dropped; the root
        // loads and the cursor is cleared, so the new server starts from nothing.
        saveSettings(a, "tasks.other.example/")
        assertEquals("https://tasks.other.example", AppPrefs.server(app))
        assertEquals("https://tasks.other.example/", web(a).lastLoadedUrl)
        assertEquals("", AppPrefs.cursor(app))
    }

    @Test fun clearCache() {
        val a = launch()
        // Clear cache empties the WebView's cache and history, reloads once and shows a toast.
        openSettings(a).findViewById<MaterialButton>(R.id.btnClearCache)!!.performClick()
        assertTrue(web(a).wasClearCacheCalled())
        assertTrue(web(a).wasClearHistoryCalled())
        assertEquals(1, web(a).reloadInvocations)
        assertEquals(app.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test fun signOutAfterConfirmation() {
        val a = launch()
        val nav = a.findViewById<View>(R.id.bottomNav)
        // The test plays the page: a finished load, then the tab list quoted once more, because
        // evaluateJavascript results arrive JSON-encoded; the list makes the tab bar visible.
        web(a).webViewClient.onPageFinished(webView(a), "$server/")
        answerJs(a, JSONObject.quote("""[{"id":"home","title":"Home","icon":"home","url":"$server/"}]"""))
        assertEquals(View.VISIBLE, nav.visibility)
        CookieManager.getInstance().setCookie(server, "PHPSESSID=s1")
        AppPrefs.setCursor(app, "9")

        val settings = openSettings(a)
        val signOut = settings.findViewById<MaterialButton>(R.id.btnSignOut)!!
        signOut.performClick()
        var confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.sign_out_confirm), confirm.findViewById<TextView>(android.R.id.message)!!.text)
        // Cancelling the confirmation keeps settings open and the cursor at 9.
        click(confirm, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(settings.isShowing)
        assertEquals("9", AppPrefs.cursor(app))

        signOut.performClick()
        confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming closes settings, clears the cursor and loads logout.php.
        click(confirm, DialogInterface.BUTTON_POSITIVE)
        assertFalse(settings.isShowing)
        assertEquals("", AppPrefs.cursor(app))
        assertEquals("$server/logout.php", web(a).lastLoadedUrl)

        // Once the login page finishes, the only cookie left for the server is rx_app=android, and
        // the tab bar hides.
        web(a).webViewClient.onPageFinished(webView(a), "$server/login.php")
        assertEquals("rx_app=android", CookieManager.getInstance().getCookie(server))
        assertEquals(View.GONE, nav.visibility)
    }
}
