/*
 * Plays the web page against MainActivity's WebView clients to check the shell. It covers deep
 * links and shortcuts, and which URLs stay in the WebView or go to other apps. It also covers the
 * bottom tab bar the page describes, pull-to-refresh, the offline screen with its retries, and
 * back navigation. request builds a minimal WebResourceRequest for the client callbacks.
 * evaluateJavascript calls are answered through answerJs with JSON-encoded strings, as a real
 * WebView returns them.
 */
package elrovo.mgx.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

/** The WebView shell. The test plays the page: it calls the clients MainActivity
 *  installs, answers its evaluateJavascript calls and calls the AZApp bridge. */
class ShellTest : AppTest() {
    /**
     * Only the URL and the main-frame flag vary; every request is a GET with a gesture and no
     * headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }


    @Test fun deepLinksAndShortcuts() {
        assertEquals("$server/index.php?view=planned", web(launch("elrovo://open?view=planned")).lastLoadedUrl)
        // A link on the configured server loads as given.
        assertEquals("$server/task.php?id=3", web(launch("$server/task.php?id=3")).lastLoadedUrl)
        // An off-server link falls back to the server root.
        assertEquals("$server/", web(launch("https://elsewhere.example/task.php")).lastLoadedUrl)

        // Built without an intent, so that newIntent can later deliver links to an activity that
        // is already running.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("elrovo://open?view=important")))
        // A running activity first asks the page to navigate by calling appNav.
        assertTrue(web(a).lastEvaluatedJavascript.contains("appNav(\"important\")"))
        // When the page answers missing, the activity loads the view URL itself.
        answerJs(a, "\"missing\"")
        assertEquals("$server/index.php?view=important", web(a).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("elrovo://refresh")))
        assertEquals(1, web(a).reloadInvocations)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("elrovo://settings")))
        assertNotNull(ShadowDialog.getLatestDialog())

        val links = mutableListOf<String>()
        val xml = app.resources.getXml(R.xml.shortcuts)
        // Walks the shortcuts XML, checks that each intent targets MainActivity and collects its
        // data URI.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent") {
                assertEquals(MainActivity::class.java.name, xml.getAttributeValue(ANDROID, "targetClass"))
                links += xml.getAttributeValue(ANDROID, "data")
            }
        }
        // Exactly four shortcuts, in this order.
        assertEquals(listOf("myday", "important", "planned", "mine").map { "elrovo://open?view=$it" }, links)
    }

    @Test fun linkPolicy() {
        val a = launch()
        val client = web(a).webViewClient
        // A same-server link returns false, so the WebView loads it itself, and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(webView(a), request("$server/list.php")))
        assertNull(shadowOf(a).nextStartedActivity)
        // blob:, data:, about: and javascript: URLs also return false and stay in the WebView.
        for (url in listOf("blob:$server/1", "data:text/plain,x", "about:blank", "javascript:void(0)"))
            assertFalse(client.shouldOverrideUrlLoading(webView(a), request(url)))

        // An off-server https link is handed to another app as a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView(a), request("https://elsewhere.example/a")))
        assertEquals("https://elsewhere.example/a", shadowOf(a).nextStartedActivity.dataString)
        // This intent: URI names a component, a package, launch flags and a browser fallback
        // extra.
        val intentUri = "intent://scan/#Intent;scheme=zxing;component=com.evil/.Steal;package=com.evil;launchFlags=0x43;" +
            "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"
        assertTrue(client.shouldOverrideUrlLoading(webView(a), request(intentUri)))
        val started = shadowOf(a).nextStartedActivity
        assertEquals("zxing://scan/", started.dataString)
        assertNull(started.component)
        assertNull(started.`package`)
        assertEquals(0, started.flags)
        assertNull(started.extras)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))

        // Nothing installed takes the link: a toast; an intent: URI opens its fallback in a browser.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView(a), request("mailto:someone@example.com")))
        assertEquals(app.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast())
        val browser = ComponentName("org.browser", "org.browser.Main")
        // Registers an https browser, so the percent-decoded fallback URL of the intent: URI has
        // somewhere to open.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        assertTrue(client.shouldOverrideUrlLoading(webView(a), request(intentUri)))
        assertEquals("https://fallback.example/", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun tabBarFromThePage() {
        val a = launch()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNav)
        fun page(tabs: String) {
            web(a).webViewClient.onPageFinished(webView(a), "$server/")
            answerJs(a, JSONObject.quote(tabs))
        }
        // Seven tabs, each with a url and a js call to appNav with its own id; the second tab's id
        // is renamed menu.
        val tabs = (1..7).joinToString(",", "[", "]") { """{"id":"t$it","title":"Tab $it","icon":"star","url":"$server/t$it","js":"appNav('t$it')"}""" }
            .replace("\"t2\"", "\"menu\"")
        page(tabs)
        assertEquals(View.VISIBLE, nav.visibility)
        // Only the first five tabs appear, the most a bottom navigation bar holds.
        assertEquals(listOf("Tab 1", "Tab 2", "Tab 3", "Tab 4", "Tab 5"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title })
        assertNotNull(nav.menu.getItem(0).icon)

        nav.selectedItemId = 2 // Tab 3: its js runs, and its url loads when the page has no appNav
        // The tab's js is wrapped so that the page returns ok if appNav ran and missing otherwise.
        assertEquals("typeof appNav==='function'?(appNav('t3'),'ok'):'missing'", web(a).lastEvaluatedJavascript)
        answerJs(a, "\"missing\"")
        assertEquals("$server/t3", web(a).lastLoadedUrl)
        // Another script runs in between, so the next check sees a fresh evaluation.
        webView(a).evaluateJavascript("other()", null)
        nav.selectedItemId = 2 // tapped again: runs again
        assertTrue(web(a).lastEvaluatedJavascript.contains("appNav('t3')"))
        nav.selectedItemId = 1 // the menu tab runs but is not kept selected
        // Item ids are positions, so the selection stays on id 2, which is Tab 3.
        assertEquals(2, nav.selectedItemId)
        assertTrue(web(a).lastEvaluatedJavascript.contains("appNav('t2')"))
        // The page selects t4 by id through the bridge, which moves the selection to position 3.
        bridge(a).setActiveTab("t4")
        assertEquals(3, nav.selectedItemId)

        // An empty answer or truncated JSON hides the bar, even after a valid list has been shown.
        page("")
        assertEquals(View.GONE, nav.visibility)
        page(tabs)
        page("[{\"id\":")
        assertEquals(View.GONE, nav.visibility)
    }

    @Test fun pullToRefreshOnlyWhenThePageAllowsItAtTheTop() {
        val a = launch()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // At the top of a fresh page the WebView reports that it cannot scroll up, so a swipe may
        // start a refresh.
        assertFalse(swipe.canChildScrollUp())
        // The page can veto refresh through the bridge; canChildScrollUp then returns true, which
        // blocks the gesture.
        bridge(a).setCanRefresh(false)
        assertTrue(swipe.canChildScrollUp())
        web(a).webViewClient.onPageStarted(webView(a), "$server/x", null) // a new page allows it again
        assertFalse(swipe.canChildScrollUp())
        // Scrolled 50 px down, the WebView can scroll up, so refresh is blocked again.
        webView(a).scrollTo(0, 50)
        assertTrue(swipe.canChildScrollUp())
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called as a finished swipe would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, web(a).reloadInvocations)
    }

    @Test fun offlineScreen() {
        val a = launch()
        val offline = a.findViewById<View>(R.id.offline)
        val client = web(a).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subresource, here an image, does not bring up the offline screen.
        client.onReceivedError(webView(a), request("$server/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)
        // An error on the main frame followed by the page finishing shows the offline screen.
        client.onReceivedError(webView(a), request("$server/"), error)
        client.onPageFinished(webView(a), "$server/")
        assertEquals(View.VISIBLE, offline.visibility)

        val retry = offline.findViewById<Button>(R.id.btnRetry)
        retry.performClick() // Robolectric's network has no internet capability: no reload
        assertEquals(0, web(a).reloadInvocations)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability, so a retry may now reload.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the quiet retry
        // Within five seconds of virtual time the screen has reloaded once on its own.
        assertEquals(1, web(a).reloadInvocations)
        retry.performClick()
        assertEquals(2, web(a).reloadInvocations)
        // A network becoming available triggers a reload within 800 ms.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(3, web(a).reloadInvocations)

        // A clean page start and finish hides the offline screen.
        client.onPageStarted(webView(a), "$server/", null)
        client.onPageFinished(webView(a), "$server/")
        assertEquals(View.GONE, offline.visibility)
    }

    @Test fun backAsksThePageThenHistoryThenLeaves() {
        val a = launch()
        // Back first asks the page; the answer "1" means the page handled it, so the WebView takes
        // no history step and the activity stays.
        a.onBackPressedDispatcher.onBackPressed()
        answerJs(a, "\"1\"")
        assertEquals(0, web(a).goBackInvocations)
        assertFalse(a.isFinishing)

        // With two history entries and the page answering "0", back goes one step in the WebView
        // history.
        web(a).pushEntryToHistory("$server/")
        web(a).pushEntryToHistory("$server/list.php")
        a.onBackPressedDispatcher.onBackPressed()
        answerJs(a, "\"0\"")
        assertEquals(1, web(a).goBackInvocations)

        // With no history and the page declining, back finishes the activity.
        val fresh = launch()
        fresh.onBackPressedDispatcher.onBackPressed()
        answerJs(fresh, "\"0\"")
        assertTrue(fresh.isFinishing)
    }

    /**
     * The bridge reports the version name on its own, without the code.
     */
    @Test fun bridgeVersion() = assertEquals("1.0.0", bridge(launch()).version())

    /**
     * Namespace used to read android: attributes from the shortcuts XML.
     */
    private companion object { const val ANDROID = "http://schemas.android.com/apk/res/android" }
}
