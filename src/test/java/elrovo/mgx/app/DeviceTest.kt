/*
 * Drives the device-facing callbacks that MainActivity installs on its WebView: the chrome
 * client's file chooser, the download listener, the AZApp print call and the notification
 * permission request. Each test checks what the activity hands to Robolectric's shadows, namely
 * started intents, DownloadManager requests, toasts, print jobs and permission requests. Each test
 * launches the activity through AppTest and plays both the page and the other app, feeding results
 * back with receiveResult.
 */
package elrovo.mgx.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** File uploads with the camera, downloads, print and the notification prompt, with Robolectric
 *  standing in for the device. */
class DeviceTest : AppTest() {
    /**
     * A minimal FileChooserParams in which only the accept types and the single or multiple mode
     * vary; capture is off, and the title and filename hint are null.
     */
    private fun params(accept: Array<String>, multiple: Boolean) = object : FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test fun fileUploadFromChooserOrCamera() {
        val a = launch()
        // Each reply from the file chooser callback is appended here: the list of URIs, or null
        // when no file was chosen.
        val answers = mutableListOf<List<Uri>?>()
        fun choose(accept: Array<String>, multiple: Boolean): Intent {
            web(a).webChromeClient.onShowFileChooser(webView(a), { answers += it?.toList() }, params(accept, multiple))
            // The activity answers by starting a chooser for a result; returning that intent lets
            // the test reply to that exact request.
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        var chooser = choose(arrayOf("image/*", "application/pdf"), true)
        // The chooser wraps the real GET_CONTENT intent as EXTRA_INTENT.
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        // Two accept types cannot share one MIME type, so the wildcard type is set and the types
        // are listed in EXTRA_MIME_TYPES; MODE_OPEN_MULTIPLE becomes EXTRA_ALLOW_MULTIPLE.
        assertEquals("*/*", content.type)
        assertArrayEquals(arrayOf("image/*", "application/pdf"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = listOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2"))
        // Multiple picks come back as ClipData, here two items, and they must reach the callback
        // in order.
        val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(picked, answers.last())

        chooser = choose(arrayOf("image/png"), false)
        // A single accept type is set directly as the inner intent's type.
        assertEquals("image/png", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // A single pick comes back as the result's data URI.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked[0]))
        assertEquals(listOf(picked[0]), answers.last())

        chooser = choose(arrayOf(), false)
        // With no accept types, the chooser offers exactly one extra initial intent, the camera.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera is told to write to a FileProvider URI, and the test writes three bytes to
        // the cache file under camera/ with that name.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("elrovo.mgx.app.fileprovider", photo.authority)
        File(a.cacheDir, "camera/" + photo.lastPathSegment).writeBytes(byteArrayOf(1, 2, 3)) // the camera app's photo
        // The camera returns no data intent, yet the callback still receives the photo URI that
        // the activity chose.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers.last())

        chooser = choose(arrayOf(), false)
        // Cancelling gives the page null, meaning no file was chosen.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
        // This chooser is left unanswered, so the next one finds a pending callback to settle.
        choose(arrayOf(), false)
        val before = answers.size
        choose(arrayOf(), false) // a second chooser answers the open one with null
        assertEquals(before + 1, answers.size)
        assertNull(answers.last())
    }

    @Test fun downloadsCarryTheSessionAndBlobsAreRefused() {
        val a = launch()
        // The download request must carry the session cookie that the WebView holds.
        CookieManager.getInstance().setCookie(server, "PHPSESSID=s1")
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The arguments are URL, user agent, Content-Disposition, MIME type and length; the title
        // comes from Content-Disposition, report.pdf, not from the URL's r.bin.
        web(a).downloadListener.onDownloadStart("$server/files/r.bin", "TestUA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val request = shadowOf(dm.getRequest(0))
        assertEquals("$server/files/r.bin", request.uri.toString())
        assertEquals("report.pdf", request.title)
        // Request headers are pairs, so they are turned into a map to look up Cookie and
        // User-Agent.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertTrue(headers["Cookie"]!!.contains("PHPSESSID=s1"))
        assertEquals("TestUA/1", headers["User-Agent"])
        assertEquals(app.getString(R.string.downloading, "report.pdf"), ShadowToast.getTextOfLatestToast())

        // A blob: URL exists only inside the page, so no request is queued; the count stays at 1
        // and the unsupported toast shows.
        web(a).downloadListener.onDownloadStart("blob:$server/1", "TestUA/1", null, "image/png", 10)
        assertEquals(1, dm.requestCount)
        assertEquals(app.getString(R.string.download_unsupported), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Replaces PrintManager.print in the test that names it in Config, recording the job name
     * instead of printing.
     */
    @Implements(PrintManager::class)
    class PrintSpy {
        @Implementation fun print(name: String, adapter: PrintDocumentAdapter?, attrs: PrintAttributes?): PrintJob? {
            job = name
            return null
        }
        /**
         * Kept in the companion object, so the test reads it without holding the shadow instance.
         */
        companion object { var job: String? = null }
    }

    @Config(shadows = [PrintSpy::class])
    @Test fun bridgePrintsThePage() {
        val a = launch()
        // Eighty x's make the title longer than 60 characters, so the check below shows that the
        // job name is cut to its first 60.
        webView(a).loadUrl("$server/list.php?" + "x".repeat(80)) // Robolectric's WebView takes its URL as title
        bridge(a).print()
        assertEquals(webView(a).title!!.take(60), PrintSpy.job)
    }

    @Test fun notificationPermissionAskedOnceThenFromSettings() {
        // After each launch, 2.5 seconds of virtual time pass on the main looper, so anything the
        // activity posts with a delay up to that has run.
        fun launchAndWait() = launch().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)) }
        /** The permissions the activity asked the system for since the last look. */
        fun asked(a: MainActivity) = shadowOf(a).nextStartedActivityForResult?.intent
            ?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()
        val notify = listOf(Manifest.permission.POST_NOTIFICATIONS)
        // The first launch asks for POST_NOTIFICATIONS.
        assertEquals(notify, asked(launchAndWait()))
        val next = launchAndWait()
        // The second launch does not ask again, even though the permission is still denied.
        assertNull(asked(next))
        // Saving with notifications off asks for nothing.
        saveSettings(next, notificationsOn = false)
        assertNull(asked(next))
        // Turning notifications on in settings asks again.
        saveSettings(next, notificationsOn = true)
        assertEquals(notify, asked(next))
        // Once the permission is granted, saving with notifications on starts no request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = launch()
        saveSettings(granted, notificationsOn = true)
        assertNull(asked(granted))
    }
}
