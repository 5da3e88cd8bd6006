package net.ixnotix.erasmussync

import android.app.AppOpsManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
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
        assert(visible(R.id.layoutNotConfigured) && !visible(R.id.layoutDashboard))

        settings.serverUrl = "http://sync.example/"
        settings.username = "alice"
        settings.password = "secret"
        controller.pause().resume()
        assert(visible(R.id.layoutNotConfigured) && !visible(R.id.layoutDashboard))

        settings.localFolder = "/sdcard/Sync"
        controller.pause().resume()
        assert(!visible(R.id.layoutNotConfigured) && visible(R.id.layoutDashboard))
        assertEquals("http://sync.example", text(R.id.tvServerUrl))
        assertEquals("User: alice", text(R.id.tvUsername))
        assertEquals("/sdcard/Sync", text(R.id.tvLocalFolder))
        assertEquals("Last sync: Never", text(R.id.tvLastSync))
        assertEquals("Never synced", text(R.id.tvSyncStatus))
    }

    @Test fun withoutAllFilesAccessGrantOpensItsSettings() {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val grant = activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        assertEquals("Grant", grant.text.toString())
        grant.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }
}
