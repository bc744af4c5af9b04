/*
 * Each test gets a fresh stub to-do server backed by files in a temporary folder, and the app's
 * server setting points at that stub before the test body runs; the stub is stopped afterwards.
 * Subclasses start MainActivity with launch, then reach its WebView, the WebView's shadow and the
 * AZApp bridge through the small helpers. They drive the settings dialog with openSettings, click
 * and saveSettings. Results from background threads are awaited with waitFor, which keeps draining
 * the main looper so the callbacks those threads post can run.
 */
package elrovo.mgx.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import elrovo.mgx.stubs.TodoServerStub
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** What the tests share: the stub to-do server (stubs/), the server setting pointed at it, and
 *  MainActivity started from an intent as Android starts it. */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the items and
     * version files never carry over from one test to the next.
     */
    @get:Rule val tmp = TemporaryFolder()
    val app: App get() = RuntimeEnvironment.getApplication() as App
    /**
     * Starts empty; tests append tab-separated item rows to it for the stub to serve.
     */
    lateinit var items: File
    /**
     * Only a path: the file does not exist until a test writes it.
     */
    lateinit var version: File
    lateinit var stub: TodoServerStub
    lateinit var server: String

    @Before fun startStub() {
        items = tmp.newFile("items.tsv")
        version = File(tmp.root, "version.json")
        // The cookie string given here is the session the stub accepts; tests that count as signed
        // in set the same PHPSESSID value in CookieManager.
        stub = TodoServerStub(items.toPath(), "PHPSESSID=s1", version.toPath())
        server = "http://127.0.0.1:" + stub.start(0)
        // This is set before any activity starts, so every launch loads this stub.
        AppPrefs.setServer(app, server)
    }

    @After fun stopStub() = stub.stop()

    fun launch(data: String? = null): MainActivity {
        // With no data the intent is the launcher's MAIN intent; with data it is a VIEW intent for
        // that URI, as a deep link would arrive.
        val intent = if (data == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(data))
        // setClass makes the intent explicit for MainActivity; setup runs the activity through
        // create, start and resume, so the WebView exists when this returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))
            .setup().get()
    }

    fun webView(a: MainActivity): WebView = a.findViewById(R.id.web)
    fun web(a: MainActivity): ShadowWebView = shadowOf(webView(a))
    /**
     * Returns the object the activity registered under the JavaScript name AZApp, cast so tests
     * can call its methods directly as the page would.
     */
    fun bridge(a: MainActivity) = web(a).getJavascriptInterface("AZApp") as WebAppBridge
    /** The page's answer to the app's last evaluateJavascript call. */
    fun answerJs(a: MainActivity, result: String) = web(a).lastEvaluatedJavascriptCallback.onReceiveValue(result)

    /** The settings dialog, opened as the page opens it. */
    fun openSettings(a: MainActivity): AlertDialog {
        bridge(a).openSettings()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun click(d: AlertDialog, button: Int) {
        d.getButton(button).performClick()
        // Idling the main looper lets the click handler, and anything it posts, finish before the
        // caller checks state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun saveSettings(a: MainActivity, address: String? = null, notificationsOn: Boolean = true) {
        val d = openSettings(a)
        // The switch is always set, so a save that uses the default turns notifications on.
        d.findViewById<MaterialSwitch>(R.id.switchNotifications)!!.isChecked = notificationsOn
        // The address field changes only when an address is given; otherwise it keeps the value
        // the dialog showed.
        address?.let { d.findViewById<TextInputEditText>(R.id.editServer)!!.setText(it) }
        click(d, DialogInterface.BUTTON_POSITIVE)
    }

    /** Runs the main looper until [done] holds: work on other threads posts its results to it. */
    fun waitFor(done: () -> Boolean) {
        // Ten-second ceiling measured in wall-clock time, because the awaited work runs on real
        // threads.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Once the deadline passes, check throws IllegalStateException with "timed out",
            // failing the test instead of hanging it.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
