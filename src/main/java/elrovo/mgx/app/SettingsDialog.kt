/*
 * Shows a settings dialog pre-filled from AppPrefs; only Save writes the notification flag and
 * server address back, while the update, cache and sign-out buttons act at once. The dialog is
 * created before those buttons are wired, so the sign-out confirmation can dismiss it.
 */
package elrovo.mgx.app

import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import android.widget.TextView

/** Settings dialog: notifications, server, updates, cache, sign out. */
object SettingsDialog {

    fun show(a: MainActivity) {
        val view = a.layoutInflater.inflate(R.layout.dialog_settings, null)
        val notif = view.findViewById<MaterialSwitch>(R.id.switchNotifications)
        val server = view.findViewById<TextInputEditText>(R.id.editServer)
        notif.isChecked = AppPrefs.notificationsOn(a)
        server.setText(AppPrefs.server(a))
        view.findViewById<TextView>(R.id.txtVersion).text =
            a.getString(R.string.version_fmt, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        // Built manually first so the popup buttons below can dismiss it.
        val dialog = MaterialAlertDialogBuilder(a)
            .setTitle(R.string.app_settings)
            .setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                AppPrefs.setNotificationsOn(a, notif.isChecked)
                NotifyWorker.schedule(a)
                // The permission request runs only when the switch is on, so switching off never
                // prompts.
                if (notif.isChecked) a.askNotificationPermission(true)

                var s = (server.text?.toString().orEmpty()).trim().trimEnd('/')
                if (s.isNotEmpty() && !s.startsWith("http://") && !s.startsWith("https://"))
                    s = "https://$s"
                // An address equal to the stored one is skipped, so saving unchanged settings
                // never reloads the page.
                if (s != AppPrefs.server(a)) {
                    // A cleared field counts as invalid, so the old server is kept and a toast
                    // explains why.
                    if (s.isEmpty() || !android.util.Patterns.WEB_URL.matcher(s).matches()) {
                        Toast.makeText(a, R.string.invalid_server, Toast.LENGTH_LONG).show()
                    } else {
                        AppPrefs.setServer(a, s)
                        // Reloads the home page so the new server is used straight away.
                        a.loadHome()
                    }
                }
            }
            .setNegativeButton(R.string.close, null)
            .create()

        view.findViewById<MaterialButton>(R.id.btnCheckUpdates).setOnClickListener {
            UpdateChecker.check(a, manual = true)
        }
        view.findViewById<MaterialButton>(R.id.btnClearCache).setOnClickListener {
            a.clearWebCache()
            Toast.makeText(a, R.string.cache_cleared, Toast.LENGTH_SHORT).show()
        }
        view.findViewById<MaterialButton>(R.id.btnSignOut).setOnClickListener {
            MaterialAlertDialogBuilder(a)
                .setMessage(R.string.sign_out_confirm)
                .setPositiveButton(R.string.sign_out) { _, _ ->
                    dialog.dismiss()
                    // Runs after the settings dialog is dismissed, so it isn't left open over the
                    // signed-out state.
                    a.signOut()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        dialog.show()
    }
}
