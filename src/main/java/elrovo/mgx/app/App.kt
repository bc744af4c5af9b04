package elrovo.mgx.app

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
        NotifyWorker.schedule(this)
    }

    companion object {
        /** Whether the app is currently in the foreground. */
        @Volatile var inForeground: Boolean = false
    }
}
