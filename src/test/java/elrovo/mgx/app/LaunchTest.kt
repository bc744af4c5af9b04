/*
 * Launches MainActivity from the launcher intent and checks three effects of a plain start: the
 * server root loads in the WebView, the tasks notification channel exists and the rx-notify unique
 * work is enqueued.
 */
package elrovo.mgx.app

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** The README's start command: the app launched from its launcher intent. */
class LaunchTest : AppTest() {
    @Test fun launchLoadsServerRootAndSchedulesPoll() {
        val activity = launch()
        println("loaded " + web(activity).lastLoadedUrl)
        assertEquals("$server/", web(activity).lastLoadedUrl)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("tasks"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rx-notify").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
