package elrovo.mgx.app

import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LaunchTest {
    @Test fun launchLoadsServerRootAndSchedulesPoll() {
        val app = RuntimeEnvironment.getApplication()
        AppPrefs.setServer(app, "http://127.0.0.1:8080")
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = activity.findViewById<WebView>(R.id.web)
        println("loaded " + shadowOf(web).lastLoadedUrl)
        assertEquals("http://127.0.0.1:8080/", shadowOf(web).lastLoadedUrl)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("tasks"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rx-notify").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
