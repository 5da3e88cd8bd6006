package net.ixnotix.erasmussync

import android.app.AppOpsManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.SyncServer

/** Sets the app-op behind All Files Access, which Robolectric allows unless told otherwise. */
fun setAllFilesAccess(mode: Int) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
}

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsManager(app)
    private lateinit var serverDir: File
    private lateinit var localDir: File
    private lateinit var server: SyncServer
    private lateinit var main: MainActivity

    private fun write(dir: File, path: String, text: String, modifiedMs: Long = 1_700_000_000_123) =
        File(dir, path).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(modifiedMs) }

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ShadowEnvironment.addExternalDir("storage")
        serverDir = tmp.newFolder("server")
        localDir = tmp.newFolder("local")
        write(serverDir, "same.txt", "same")
        write(serverDir, "docs/changed.txt", "new text", 1_734_370_000_500)
        write(serverDir, "docs/deep/new.bin", "fresh", 1_082_084_006_445)
        write(serverDir, "top.txt", "top")
        write(localDir, "same.txt", "same", 1_000)
        write(localDir, "docs/changed.txt", "old text")
        write(localDir, "mine.txt", "local only")
        server = SyncServer(serverDir.toPath(), 0, "alice", "secret")
        settings.serverUrl = "http://127.0.0.1:${server.port()}"
        settings.username = "alice"
        settings.password = "secret"
        settings.localFolder = localDir.path
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun tearDown() = server.stop()

    private fun status() = main.findViewById<TextView>(R.id.tvSyncStatus).text.toString()

    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.WORK_NAME).get().single()

    private fun syncNowButton() = main.findViewById<View>(R.id.btnSyncNow)

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Taps Sync Now and returns the status line once the worker has finished and the screen shows it. */
    private fun syncNow(): String {
        syncNowButton().performClick()
        await { work().state.isFinished && syncNowButton().isEnabled }
        return status()
    }

    @Test fun syncDownloadsMissingAndChangedFilesOnly() {
        val observers = (main.lifecycle as LifecycleRegistry).observerCount
        assertEquals("Sync complete: 3 downloaded, 1 up to date", syncNow())
        for (path in listOf("docs/changed.txt", "docs/deep/new.bin", "top.txt")) {
            val (remote, local) = File(serverDir, path) to File(localDir, path)
            assertEquals(remote.readText(), local.readText())
            assertEquals(remote.lastModified(), local.lastModified())
        }
        assertEquals(1_000, File(localDir, "same.txt").lastModified())
        assertEquals("local only", File(localDir, "mine.txt").readText())
        assertNotEquals(0L, settings.lastSyncTime)

        // Job 9: the channel exists and the worker ran as a foreground service.
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(SyncWorker.CHANNEL_ID) != null)
        assertEquals("androidx.work.impl.foreground.SystemForegroundService",
            shadowOf(app).nextStartedService.component!!.className)

        assertEquals("All 4 files up to date", syncNow())
        serverDir.deleteRecursively()
        serverDir.mkdir()
        assertEquals("Server has no files", syncNow())
        assertEquals("Server has no files", settings.lastSyncStatus)
        // Each Sync Now replaces the screen's work observer instead of adding one.
        assertEquals(observers, (main.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test fun cancelFromTheServerStopsBeforeTheNextBatch() {
        val token = ApiClient(settings.serverUrl).login("alice", "secret")
        val raise = java.net.URL("${settings.serverUrl}/api/cancel").openConnection() as java.net.HttpURLConnection
        raise.requestMethod = "POST"
        raise.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(200, raise.responseCode)
        assertEquals("Cancelled by server — 0 downloaded, 1 up to date", syncNow())
        assertEquals("old text", File(localDir, "docs/changed.txt").readText())
    }

    @Test fun cancelStopsARunningSync() {
        ServerSocket(0).use { silent ->
            settings.serverUrl = "http://127.0.0.1:${silent.localPort}"
            syncNowButton().performClick()
            await { work().state == WorkInfo.State.RUNNING }
            main.findViewById<View>(R.id.btnCancelSync).performClick()
            await { syncNowButton().isEnabled }
        }
        assertEquals(WorkInfo.State.CANCELLED, work().state)
        assertEquals("Sync cancelled", status())
    }

    @Test fun userErrorsShowTheWorkersMessage() {
        settings.password = "wrong"
        assertEquals("Error: login failed: HTTP 401", syncNow())

        settings.password = "secret"
        settings.serverUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        assertTrue(syncNow().startsWith("Error: "))

        settings.serverUrl = "http://127.0.0.1:${server.port()}"
        settings.localFolder = ""
        assertEquals("Not configured — open Config first", syncNow())

        settings.localFolder = localDir.path
        setAllFilesAccess(AppOpsManager.MODE_ERRORED)
        assertTrue(syncNow().startsWith("Permission required: "))
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED)

        // A local subfolder that links outside: the server's file under it fails and nothing lands outside.
        val outside = tmp.newFolder("outside")
        Files.createSymbolicLink(File(localDir, "linked").toPath(), outside.toPath())
        write(serverDir, "linked/escape.txt", "escape")
        assertEquals("Sync complete: 3 downloaded, 1 up to date, 1 failed", syncNow())
        assertFalse(File(outside, "escape.txt").exists())
    }
}
