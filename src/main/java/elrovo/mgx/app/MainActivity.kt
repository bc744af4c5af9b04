/*
 * Hosts the server's web app in a full-screen WebView and adds native behavior around it. onCreate
 * wires the views and configures the WebView clients, which send every navigation through
 * handleUrl, then loads a start URL taken from the launching intent or from restored state.
 * Page-load events drive shared flags: onPageStarted clears mainFrameError, a main-frame error
 * shows the offline screen, which retries every 5 seconds and again when the network returns, and
 * an error-free onPageFinished hides the splash and reads the page's tab model into the bottom
 * navigation. Uploads, downloads and permission requests pass state from request to result
 * callback through filePathCallback, cameraUri and pendingDownload. Public methods let other code
 * print, re-ask for notification permission, reload home, clear the web cache and sign out;
 * sign-out only completes when a later page load lands on the login page.
 */
package elrovo.mgx.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Fullscreen WebView shell. The server app is the UI; this adds native
 *  glue: back handling, swipe-to-refresh, offline screen, file uploads
 *  incl. camera, downloads, print, deep links and push permission. */
class MainActivity : AppCompatActivity() {

    /**
     * These views are assigned in onCreate before any setup method runs; touching them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var offline: View
    private lateinit var progress: LinearProgressIndicator

    /**
     * Main-thread handler for the splash timeout, the permission prompt and offline retries;
     * onDestroy clears everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Polled by the splash screen's keep-on-screen condition; cleared by the 4000 ms timeout, by a
     * page that finishes without a main-frame error, or by the offline screen.
     */
    private var keepSplash = true
    /**
     * onPageFinished also fires after a failed load, so this flag stops it from hiding the offline
     * screen that onReceivedError just showed.
     */
    private var mainFrameError = false
    private var signingOut = false
    /**
     * Raw JSON of the tab model last applied; a matching payload skips rebuilding the menu, and
     * null forces the next payload to be applied.
     */
    private var tabsJson: String? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The WebView's pending upload callback, held until the chooser activity returns; only one is
     * kept at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the camera target file, set whenever a chooser is built; the result
     * handler falls back to it when the result carries no URI.
     */
    private var cameraUri: Uri? = null

    /**
     * Download waiting for the storage-permission result; a second download started during the
     * request replaces it.
     */
    private var pendingDownload: PendingDownload? = null

    // ----- bottom-tab model (from the page's data-app-tabs attribute) -----
    data class Tab(val id: String, val title: String, val icon: String,
                   val url: String, val js: String)
    /**
     * List index equals the menu item id given in applyTabs, so the navigation listeners look tabs
     * up by itemId.
     */
    private var tabs: List<Tab> = emptyList()

    /**
     * Picks the result in order: multi-select clipData, then the single data URI, then the camera
     * file if it has bytes. For example, choosing three images gives clipData with itemCount 3 and
     * an array of three URIs. A cancelled or failed result delivers null.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val cb = filePathCallback ?: return@registerForActivityResult
            /**
             * Cleared before answering, so a later result cannot deliver to the same callback
             * twice.
             */
            filePathCallback = null
            var uris: Array<Uri>? = null
            if (res.resultCode == RESULT_OK) {
                val data = res.data
                val clip = data?.clipData
                val single = data?.data
                uris = when {
                    clip != null && clip.itemCount > 0 ->
                        Array(clip.itemCount) { clip.getItemAt(it).uri }
                    single != null -> arrayOf(single)
                    // Camera intent returns no URI; the capture wrote to cameraUri.
                    cameraUri != null && hasContent(cameraUri!!) -> arrayOf(cameraUri!!)
                    else -> null
                }
            }
            /**
             * Null is delivered as well, so the page's file input is answered even when nothing
             * was chosen.
             */
            cb.onReceiveValue(uris)
            cameraUri = null
        }

    /**
     * Opens the URI for reading and is true only for a size above zero; a missing file throws and
     * counts as false.
     */
    private fun hasContent(uri: Uri): Boolean = try {
        contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize > 0 } ?: false
    } catch (_: Exception) { false }

    /**
     * Holds the DownloadListener arguments across the storage-permission request.
     */
    private data class PendingDownload(val url: String, val ua: String,
                                       val disposition: String?, val mime: String?)

    // ----- permissions -----
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Takes and clears the waiting download; when permission is denied, the download is dropped
     * without a message.
     */
    private val storagePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val d = pendingDownload; pendingDownload = null
            if (granted && d != null) enqueueDownload(d)
        }

    /**
     * installSplashScreen has to run before super.onCreate for the splash to be attached to this
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Hide the splash as soon as the real app is ready; never trap the user.
        splash.setKeepOnScreenCondition { keepSplash }
        handler.postDelayed({ keepSplash = false }, 4000)

        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        bottomNav = findViewById(R.id.bottomNav)
        offline = findViewById(R.id.offline)
        progress = findViewById(R.id.progress)

        setupWebView()
        setupSwipe()
        setupBottomNav()
        setupBack()

        offline.findViewById<Button>(R.id.btnRetry).setOnClickListener { retryFromOffline() }
        registerNetworkCallback()

        // restoreState returns null when there is no saved bundle or nothing could be restored; in
        // that case, or when no URL came back, the start URL is loaded.
        val restored = savedInstanceState?.let { web.restoreState(it) }
        if (restored == null || web.url == null) {
            web.loadUrl(startUrl(intent))
        }

        // Ask for notifications shortly after launch (only once unless forced).
        handler.postDelayed({ askNotificationPermission(false) }, 2500)
        UpdateChecker.maybeAutoCheck(this)
    }

    /**
     * Intents without data are ignored; elrovo links are handled inside the current page, and any
     * other link goes through startUrl, which sends foreign hosts to the server root.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val data = intent.data ?: return
        if (data.scheme == "elrovo") handleAppScheme(data)
        else web.loadUrl(startUrl(intent))
    }

    override fun onResume() {
        super.onResume()
        App.inForeground = true
        web.onResume()
    }

    /**
     * Flushing here writes the session cookies to disk before the app may be stopped in the
     * background.
     */
    override fun onPause() {
        App.inForeground = false
        CookieManager.getInstance().flush()
        web.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    /**
     * Removes the pending splash, permission and retry posts so they do not run against a
     * destroyed activity.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        networkCallback?.let {
            try {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    // ----- config helpers -----
    private fun server(): String = AppPrefs.server(this)

    /**
     * Compares only the host, ignoring case; scheme and port are not checked, and a URI with no
     * host is never own.
     */
    private fun isOwnHost(uri: Uri): Boolean =
        uri.host?.equals(AppPrefs.serverHost(this), ignoreCase = true) == true

    private fun startUrl(intent: Intent?): String {
        val data = intent?.data
        if (data != null) {
            if (data.scheme == "elrovo" && data.host == "open")
                return server() + "/index.php?view=" + (data.getQueryParameter("view") ?: "today")
            if ((data.scheme == "https" || data.scheme == "http") && isOwnHost(data))
                return data.toString()
        }
        return server() + "/"
    }

    // ----- WebView setup -----
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        WebView.setWebContentsDebuggingEnabled(false)
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.allowFileAccess = false
        s.allowContentAccess = true
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.mediaPlaybackRequiresUserGesture = true
        s.setSupportMultipleWindows(false)
        s.javaScriptCanOpenWindowsAutomatically = false
        s.textZoom = 100
        // Appends an app marker and the build's version name to the default user agent.
        s.userAgentString = s.userAgentString + " ElroVoToDo-Android/${BuildConfig.VERSION_NAME}"

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)
        // Marks requests as coming from the Android app.
        cm.setCookie(server(), "rx_app=android; path=/; max-age=31536000")

        // Exposes a WebAppBridge to page scripts as the global AZApp; scripts of pages loaded in
        // this WebView can see it.
        web.addJavascriptInterface(WebAppBridge(this), "AZApp")

        web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself, and true means handleUrl
            // consumed it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(request.url)

            // Each new load clears the error flag and re-enables pull-to-refresh.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                mainFrameError = false
                canRefresh = true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                swipe.isRefreshing = false
                progress.visibility = View.GONE
                if (!mainFrameError) {
                    showOffline(false)
                    keepSplash = false
                    readTabs()
                }
                // Finish sign-out once the server has sent us to the login page.
                if (signingOut && url?.contains("login.php") == true) finishSignOut()
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures switch to the offline screen; failed images or scripts
                // are ignored.
                if (request.isForMainFrame) {
                    mainFrameError = true
                    showOffline(true)
                }
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Recreate instead of crashing the whole host process.
                recreate()
                // Returning true tells the WebView the app dealt with the dead renderer; returning
                // false would end the app process.
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar hides once progress reaches 100.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                progress.setProgressCompat(newProgress, true)
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A callback still pending from an earlier chooser is answered with null before
                // the new one replaces it.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    fileChooserLauncher.launch(buildChooser(params))
                    true
                } catch (_: Exception) {
                    filePathCallback = null
                    callback.onReceiveValue(null)
                    false
                }
            }
        }

        // Content length is ignored; the rest goes through startDownload.
        web.setDownloadListener { url, ua, disposition, mime, _ ->
            startDownload(PendingDownload(url, ua, disposition, mime))
        }
    }

    /** Central URL policy. true = we took care of it. */
    private fun handleUrl(uri: Uri): Boolean {
        // A URI with no scheme returns false and is left to the WebView; the scheme is lower-cased
        // before matching.
        return when (uri.scheme?.lowercase() ?: return false) {
            "elrovo" -> { handleAppScheme(uri); true }
            "http", "https" -> {
                // Own-host pages stay in the WebView, and pages on other hosts open in an external
                // app.
                if (isOwnHost(uri)) false // let the WebView load it
                else { openExternal(uri); true }
            }
            "intent" -> {
                try {
                    // Only the action and data of the intent: URI are copied into a fresh
                    // BROWSABLE intent, so any component, extras and flags in it are not used. If
                    // no activity can take it, the browser_fallback_url extra is opened externally
                    // instead. The URL is always consumed.
                    val parsed = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    val i = Intent(parsed.action, parsed.data)
                    i.addCategory(Intent.CATEGORY_BROWSABLE)
                    startActivity(i)
                } catch (_: Exception) {
                    try {
                        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                            .getStringExtra("browser_fallback_url")?.let { openExternal(Uri.parse(it)) }
                    } catch (_: Exception) {}
                }
                true
            }
            "blob", "data", "about", "javascript" -> false
            else -> { openExternal(uri); true }
        }
    }

    /**
     * When no installed app can open the link, a toast is shown instead of crashing.
     */
    private fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
        }
    }

    /** Internal scheme bridge used by server-rendered buttons. */
    private fun handleAppScheme(uri: Uri) {
        // A URI without a host and any unknown host are ignored.
        when (uri.host ?: return) {
            "open" -> {
                // Tries in-page navigation through the page's appNav first. evaluateJavascript
                // hands back a JSON literal such as "ok" in quotes, so the contains check works on
                // the quoted text; a null result or "missing" falls back to loading the view as a
                // full page.
                val view = uri.getQueryParameter("view") ?: "today"
                // Quote the view name so it can't break out of the JS string.
                web.evaluateJavascript(
                    "typeof appNav==='function'?(appNav(" + JSONObject.quote(view) + "),'ok'):'missing'") { res ->
                    if (res == null || res.contains("missing"))
                        web.loadUrl(server() + "/index.php?view=" + view)
                }
            }
            "refresh" -> web.reload()
            "settings" -> SettingsDialog.show(this)
        }
    }

    // ----- tabs / swipe / offline -----
    private fun setupBottomNav() {
        // itemId is the tab index, and an unknown index returns false so nothing is selected.
        bottomNav.setOnItemSelectedListener { item ->
            val t = tabs.getOrNull(item.itemId) ?: return@setOnItemSelectedListener false
            runTab(t)
            t.id != "menu" // the 'menu' tab doesn't stay selected
        }
        // Tapping the current tab runs its action again, such as going back to that view's start.
        bottomNav.setOnItemReselectedListener { item ->
            tabs.getOrNull(item.itemId)?.let { runTab(it) }
        }
    }

    /**
     * When the tab has script, the script runs only if appNav exists, and the tab's URL is loaded
     * only when the result is null or "missing". Example: js "appNav('week')" returns 'ok' and no
     * page load happens. A tab with no script just loads its URL, and a tab with neither does
     * nothing.
     */
    private fun runTab(t: Tab) {
        if (t.js.isNotBlank()) {
            web.evaluateJavascript(
                "typeof appNav==='function'?(${t.js},'ok'):'missing'") { res ->
                if ((res == null || res.contains("missing")) && t.url.isNotBlank())
                    web.loadUrl(t.url)
            }
        } else if (t.url.isNotBlank()) {
            web.loadUrl(t.url)
        }
    }

    /** Read the tab model the page publishes in its data-app-tabs attribute. */
    private fun readTabs() {
        // The attribute comes back as a JSON string literal; JSONTokener unquotes it, and any
        // non-string value or parse error becomes null, which hides the bar.
        web.evaluateJavascript(
            "document.documentElement.getAttribute('data-app-tabs')||''") { res ->
            applyTabs(try {
                val v = JSONTokener(res ?: "").nextValue()
                if (v is String) v else null
            } catch (_: Exception) { null })
        }
    }

    /**
     * A blank payload hides the bar and resets the model, while an unchanged payload only shows
     * the bar again. At most the first 5 entries are used; for example, 7 entries give 5 tabs.
     * Missing fields become empty strings through optString.
     */
    private fun applyTabs(json: String?) {
        if (json.isNullOrBlank()) {
            bottomNav.visibility = View.GONE
            tabs = emptyList(); tabsJson = null
            return
        }
        if (json == tabsJson) { bottomNav.visibility = View.VISIBLE; return }
        val parsed = mutableListOf<Tab>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until minOf(arr.length(), 5)) {
                val o = arr.getJSONObject(i)
                parsed += Tab(o.optString("id"), o.optString("title"),
                    o.optString("icon"), o.optString("url"), o.optString("js"))
            }
        } catch (_: Exception) {
            // Never half-apply a bad payload: hide the tab bar instead.
            bottomNav.visibility = View.GONE
            return
        }
        tabs = parsed
        tabsJson = json
        // The menu is rebuilt with item id and order both equal to the list index, which matches
        // the tabs list.
        bottomNav.menu.clear()
        parsed.forEachIndexed { i, t ->
            bottomNav.menu.add(Menu.NONE, i, i, t.title).setIcon(iconFor(t.icon))
        }
        bottomNav.visibility = if (parsed.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Unknown icon names fall back to the list icon.
     */
    private fun iconFor(name: String): Int = when (name) {
        "list" -> R.drawable.ic_tab_list
        "star" -> R.drawable.ic_tab_star
        "calendar" -> R.drawable.ic_tab_calendar
        "sun" -> R.drawable.ic_tab_sun
        "person" -> R.drawable.ic_tab_person
        "lock" -> R.drawable.ic_tab_lock
        "menu" -> R.drawable.ic_tab_menu
        "home" -> R.drawable.ic_tab_home
        else -> R.drawable.ic_tab_list
    }

    /** Marks the tab with the given id as selected. */
    fun setActiveTab(id: String) {
        // Does nothing when no tab has that id.
        val i = tabs.indexOfFirst { it.id == id }
        if (i >= 0) bottomNav.menu.findItem(i)?.isChecked = true
    }

    @Volatile var canRefresh = true

    private fun setupSwipe() {
        swipe.setColorSchemeResources(R.color.brand)
        // Only allow pull-to-refresh when the page permits it and is
        // scrolled to the top.
        swipe.setOnChildScrollUpCallback { _, _ ->
            !(canRefresh && web.scrollY <= 0)
        }
        // While the offline screen is up, a pull runs the connectivity-checked retry instead of a
        // plain reload.
        swipe.setOnRefreshListener {
            if (offline.visibility == View.VISIBLE) retryFromOffline()
            else web.reload()
        }
    }

    /**
     * Pending retries are cancelled first, so each call leaves at most one retryRunnable queued,
     * scheduled 5000 ms out when the screen is shown.
     */
    private fun showOffline(show: Boolean) {
        offline.visibility = if (show) View.VISIBLE else View.GONE
        handler.removeCallbacks(retryRunnable)
        if (show) {
            keepSplash = false
            swipe.isRefreshing = false
            // Keep trying quietly in case the connection comes back.
            handler.postDelayed(retryRunnable, 5000)
        }
    }

    /**
     * One fixed Runnable instance, so removeCallbacks can find and cancel the copy already posted.
     */
    private val retryRunnable = Runnable { retryFromOffline() }

    /**
     * When online, reloads the current page, or loads the server root if no real page was ever
     * loaded; otherwise it schedules itself again in 5000 ms. The loop ends once a load finishes
     * without a main-frame error and hides the offline screen.
     */
    private fun retryFromOffline() {
        handler.removeCallbacks(retryRunnable)
        if (isOnline()) {
            val cur = web.url
            if (cur.isNullOrBlank() || cur == "about:blank") web.loadUrl(server() + "/")
            else web.reload()
        } else handler.postDelayed(retryRunnable, 5000)
    }

    /**
     * No active network or no capabilities means offline; the INTERNET capability alone does not
     * prove the server can be reached.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Network callbacks are not delivered on the main thread, so the visibility check runs
            // through runOnUiThread, and the retry waits 800 ms after the network appears.
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    if (offline.visibility == View.VISIBLE) {
                        handler.postDelayed({ retryFromOffline() }, 800)
                    }
                }
            }
        }
        // networkCallback is set only when registration succeeded, so onDestroy unregisters only a
        // registered callback.
        try { cm.registerDefaultNetworkCallback(cb); networkCallback = cb } catch (_: Exception) {}
    }

    // ----- back handling -----
    private fun setupBack() {
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Let the page close its own modal/drawer/zoom first; fall back
                // to WebView history, then exit the activity.
                web.evaluateJavascript(
                    "(function(){try{return (typeof appBack==='function'&&appBack())?'1':'0'}catch(e){return '0'}})()"
                ) { res ->
                    if (res != null && res.contains("1")) return@evaluateJavascript
                    // An answer of '1' from appBack means the page handled the press; otherwise
                    // WebView history goes back one step.
                    if (web.canGoBack()) web.goBack()
                    else {
                        // The callback disables itself so the dispatcher falls through to the
                        // default behavior, which finishes the activity, and re-enables afterwards
                        // for the next press.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
    }

    // ----- uploads (incl. camera capture) -----
    private fun buildChooser(params: android.webkit.WebChromeClient.FileChooserParams): Intent {
        // Multi-select is allowed only when the page's input asks for multiple files.
        val multiple = params.mode == android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        val accept = params.acceptTypes?.filter { it.isNotBlank() } ?: emptyList()
        val mime = if (accept.size == 1) accept[0] else "*/*"
        val content = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mime
            if (accept.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, accept.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        }

        val extras = mutableListOf<Intent>()
        // The camera is offered beside the content picker; if building its intent fails, only the
        // picker appears.
        cameraIntent()?.let { extras += it }

        val chooser = Intent.createChooser(content, getString(R.string.attach_files))
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
        return chooser
    }

    /**
     * Each call names a new cache/camera/IMG_<timestamp>.jpg that exists only once the camera
     * writes to it, and stores its URI in cameraUri for the result handler. ClipData and the grant
     * flags give the camera app read and write access to that content URI. Any failure, such as an
     * authority that no provider declares, clears cameraUri and returns null.
     */
    private fun cameraIntent(): Intent? {
        return try {
            val dir = File(cacheDir, "camera").apply { mkdirs() }
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(dir, "IMG_$stamp.jpg")
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            cameraUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                clipData = ClipData.newRawUri("photo", uri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (_: Exception) { cameraUri = null; null }
    }

    // ----- downloads -----
    private fun startDownload(d: PendingDownload) {
        // DownloadManager cannot fetch these URLs, so the user is told instead.
        if (d.url.startsWith("blob:") || d.url.startsWith("data:")) {
            // DownloadManager can't fetch blob:/data: URLs.
            Toast.makeText(this, R.string.download_unsupported, Toast.LENGTH_SHORT).show()
            return
        }
        // Below Android Q, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE;
        // from Q on, the check is skipped.
        val needsLegacyPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        if (needsLegacyPermission) {
            pendingDownload = d
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        enqueueDownload(d)
    }

    private fun enqueueDownload(d: PendingDownload) {
        try {
            // The file name is derived from the URL, Content-Disposition and MIME type.
            val name = URLUtil.guessFileName(d.url, d.disposition, d.mime)
            val req = DownloadManager.Request(Uri.parse(d.url)).apply {
                d.mime?.let { setMimeType(it) }
                // Copies the WebView's cookies for that URL so the download request carries the
                // same session.
                CookieManager.getInstance().getCookie(d.url)?.let {
                    addRequestHeader("Cookie", it)
                }
                addRequestHeader("User-Agent", d.ua)
                setTitle(name)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            Toast.makeText(this, getString(R.string.downloading, name), Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            openExternal(Uri.parse(d.url))
        }
    }

    // ----- print / notifications -----
    fun printPage() {
        val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The page title, or the app name when there is none, is cut to 60 characters and used for
        // both the job and the adapter; A4 is preset.
        val title = (web.title ?: getString(R.string.app_name)).take(60)
        pm.print(title, web.createPrintDocumentAdapter(title),
            PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
    }

    /**
     * Checks run in order: below API 33 there is no runtime permission, then the app preference,
     * then an existing grant, then an earlier ask unless force is set. The ask is recorded before
     * launching, so the automatic prompt in onCreate shows at most once.
     */
    fun askNotificationPermission(force: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (!AppPrefs.notificationsOn(this)) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        if (!force && AppPrefs.askedNotificationPermission(this)) return
        AppPrefs.setAskedNotificationPermission(this)
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // ----- maintenance -----
    fun loadHome() {
        // Sets the app-identity cookie again before loading, since it may have been cleared.
        CookieManager.getInstance().setCookie(server(), "rx_app=android; path=/; max-age=31536000")
        tabsJson = null // force the tab bar to be re-applied
        web.loadUrl(server() + "/")
    }

    /**
     * Removes the disk cache too and drops back/forward history and all web storage; cookies are
     * kept.
     */
    fun clearWebCache() {
        web.clearCache(true)
        web.clearHistory()
        WebStorage.getInstance().deleteAllData()
        web.reload()
    }

    /**
     * The flag is checked in onPageFinished, which calls finishSignOut once the server redirects
     * to login.php.
     */
    fun signOut() {
        signingOut = true
        AppPrefs.setCursor(this, "")
        web.loadUrl(server() + "/logout.php")
    }

    /** After logout, drop all cookies and web storage, then restore the
     *  app-identity cookie. */
    private fun finishSignOut() {
        // removeAllCookies runs asynchronously, so the identity cookie is restored inside its
        // callback; setting it earlier would let the removal wipe it.
        signingOut = false
        val cm = CookieManager.getInstance()
        cm.removeAllCookies { _ ->
            cm.setCookie(server(), "rx_app=android; path=/; max-age=31536000")
            cm.flush()
        }
        WebStorage.getInstance().deleteAllData()
        applyTabs(null) // drop the tab bar
    }
}
