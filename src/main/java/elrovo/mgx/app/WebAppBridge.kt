package elrovo.mgx.app

import android.webkit.JavascriptInterface

/**
 * Calls from the site's JS (which arrive off the UI thread) into native UI.
 */
class WebAppBridge(private val activity: MainActivity) {

    @JavascriptInterface fun print() { activity.runOnUiThread { activity.printPage() } }

    @JavascriptInterface fun openSettings() { activity.runOnUiThread { SettingsDialog.show(activity) } }

    /** Current tab id reported by the page; null is passed on as empty. */
    @JavascriptInterface fun setActiveTab(id: String?) {
        activity.runOnUiThread { activity.setActiveTab(id.orEmpty()) }
    }

    @JavascriptInterface fun setCanRefresh(can: Boolean) { activity.canRefresh = can }

    /**
     * This answers JS directly and touches no views, so it skips the UI-thread hop. It matches the
     * version shown in settings.
     */
    @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME
}
