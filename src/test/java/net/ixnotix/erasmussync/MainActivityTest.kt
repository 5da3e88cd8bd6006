package net.ixnotix.erasmussync

import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsManager(app)

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ShadowEnvironment.addExternalDir("storage")  // a device's shared storage
    }

    @Test fun dashboardShowsOnlyOnceAllFourSettingsAreStored() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertTrue(visible(R.id.layoutNotConfigured) && !visible(R.id.layoutDashboard))

        settings.serverUrl = "http://sync.example/"
        settings.username = "alice"
        settings.password = "secret"
        controller.pause().resume()
        assertTrue(visible(R.id.layoutNotConfigured) && !visible(R.id.layoutDashboard))

        settings.localFolder = "/sdcard/Sync"
        controller.pause().resume()
        assertTrue(!visible(R.id.layoutNotConfigured) && visible(R.id.layoutDashboard))
        assertEquals("http://sync.example", text(R.id.tvServerUrl))
        assertEquals("User: alice", text(R.id.tvUsername))
        assertEquals("/sdcard/Sync", text(R.id.tvLocalFolder))
        assertEquals("Last sync: Never", text(R.id.tvLastSync))
        assertEquals("Never synced", text(R.id.tvSyncStatus))
    }

    @Test fun withoutAllFilesAccessGrantOpensItsSettings() {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val grant = activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        assertEquals("Grant", grant.text.toString())
        grant.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    /** Fills the form of the ConfigActivity that [opened] starts and saves it. */
    private fun saveForm(opened: Intent, vararg fields: Pair<Int, String>, autoSync: Boolean = false) {
        assertEquals(ConfigActivity::class.java.name, opened.component?.className)
        val config = Robolectric.buildActivity(ConfigActivity::class.java, opened).setup().get()
        for ((id, value) in fields) config.findViewById<EditText>(id).setText(value)
        config.findViewById<SwitchCompat>(R.id.switchAutoSync).isChecked = autoSync
        config.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(config.isFinishing)
    }

    @Test fun configSavesSettingsAndTheDashboardShowsThem() {
        settings.username = "bob"
        settings.syncIntervalHours = 3
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.btnGoToConfig).performClick()
        val opened = shadowOf(main.get()).nextStartedActivity
        val form = Robolectric.buildActivity(ConfigActivity::class.java, opened).setup().get()
        assertEquals("bob", form.findViewById<EditText>(R.id.etUsername).text.toString())
        assertEquals("3", form.findViewById<EditText>(R.id.etSyncInterval).text.toString())

        // One blank required field: stored as typed, and the dashboard stays hidden.
        saveForm(opened, R.id.etServerUrl to "http://nas:8080/", R.id.etUsername to "alice",
            R.id.etPassword to "secret", R.id.etLocalFolder to "", R.id.etSyncInterval to "")
        main.pause().resume()
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.layoutNotConfigured).visibility)
        assertEquals(3, settings.syncIntervalHours)

        shadowOf(main.get()).clickMenuItem(R.id.action_config)
        saveForm(shadowOf(main.get()).nextStartedActivity, R.id.etLocalFolder to "/sdcard/Sync",
            R.id.etSyncInterval to "6")
        main.pause().resume()
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.layoutDashboard).visibility)
        assertEquals("http://nas:8080", main.get().findViewById<TextView>(R.id.tvServerUrl).text.toString())
        assertEquals("User: alice", main.get().findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals("/sdcard/Sync", main.get().findViewById<TextView>(R.id.tvLocalFolder).text.toString())
        assertEquals("secret", settings.password)
        assertEquals(6, settings.syncIntervalHours)
    }

    @Test fun autoSyncSchedulesOnePeriodicSyncOrCancelsIt() {
        val open = Intent(app, ConfigActivity::class.java)
        fun scheduled() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ConfigActivity.AUTO_WORK_NAME).get()
            .filter { !it.state.isFinished }

        saveForm(open, R.id.etSyncInterval to "6", autoSync = true)
        saveForm(open, R.id.etSyncInterval to "2", autoSync = true)
        assertEquals(listOf(TimeUnit.HOURS.toMillis(2)), scheduled().map { it.periodicityInfo!!.repeatIntervalMillis })
        assertTrue(scheduled().single().tags.contains(SyncWorker::class.java.name))

        saveForm(open, autoSync = false)
        assertTrue(scheduled().isEmpty())
        assertTrue(!settings.autoSyncEnabled)
    }
}
