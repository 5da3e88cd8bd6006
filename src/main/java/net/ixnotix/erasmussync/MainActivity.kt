/*
 * Shows either a not-configured panel or a dashboard built from the saved settings, and lets the
 * user start, follow and cancel one background sync run through WorkManager. The run is enqueued
 * as unique work under WORK_NAME. Its state reaches the screen only through the LiveData observer,
 * which drives setSyncingUi and reloads the dashboard when the run ends. onCreate sets up the
 * buttons, the toolbar and the notification channel once. onResume rebuilds the dashboard, repeats
 * the All Files Access prompt on Android 11 and later, and re-attaches the observer.
 */
package net.ixnotix.erasmussync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.ixnotix.erasmussync.databinding.ActivityMainBinding

// ─── Main Activity ────────────────────────────────────────────────────────────

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate, so any use before onCreate throws.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var settings: SettingsManager
    /** The work LiveData observed now; attaching again removes its observer first. */
    private var syncLiveData: LiveData<List<WorkInfo>>? = null

    companion object {
        /**
         * The single name shared by enqueue, cancel and observe, so all three act on the same run;
         * changing it in only one place splits them.
         */
        const val WORK_NAME = "erasmussync_manual"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Created before any click or resume can read settings, since refreshStaticUi and the
        // observer both depend on it.
        settings = SettingsManager(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Runs on every onCreate; creating a channel with an existing ID again does not add a
        // duplicate.
        createNotificationChannel()

        binding.btnSyncNow.setOnClickListener { startSync() }
        binding.btnGoToConfig.setOnClickListener { openConfig() }
        binding.btnCancelSync.setOnClickListener { cancelSync() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so values edited in ConfigActivity show as soon as the user
        // returns.
        refreshStaticUi()
        checkStoragePermission()
        /* Attach live progress observer every time the activity comes to front */
        attachSyncObserver()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_config) { openConfig(); return true }
        return super.onOptionsItemSelected(item)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // UI update
    // ─────────────────────────────────────────────────────────────────────────

    private fun refreshStaticUi() {
        // Any one of the four required settings being empty hides the whole dashboard.
        if (!settings.isConfigured()) {
            binding.layoutNotConfigured.visibility = View.VISIBLE
            binding.layoutDashboard.visibility     = View.GONE
            return
        }
        binding.layoutNotConfigured.visibility = View.GONE
        binding.layoutDashboard.visibility     = View.VISIBLE

        binding.tvServerUrl.text   = settings.serverUrl
        binding.tvUsername.text    = "User: ${settings.username}"
        binding.tvLocalFolder.text = settings.localFolder.ifEmpty { "(not set)" }

        val lastSync = settings.lastSyncTime
        // 0 is the SettingsManager default when no time was ever stored; any other value is
        // formatted as year-month-day and 24-hour time in the device locale.
        binding.tvLastSync.text = if (lastSync == 0L) "Last sync: Never"
        else "Last sync: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(lastSync))}"

        // The stored default is "Never synced", so "Ready" shows only when an empty string was
        // stored.
        binding.tvSyncStatus.text = settings.lastSyncStatus.ifEmpty { "Ready" }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Notification channel
    // ─────────────────────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            SyncWorker.CHANNEL_ID,
            "Sync Progress",
            NotificationManager.IMPORTANCE_LOW      // low = no sound but always shown
        ).apply {
            description = "Shows background sync progress"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Storage permission (Android 11+ All Files Access)
    // ─────────────────────────────────────────────────────────────────────────

    private fun checkStoragePermission() {
        // isExternalStorageManager exists only from Android 11 (R), so older versions return
        // before calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        if (Environment.isExternalStorageManager()) return

        // The indefinite snackbar stays until it is acted on or dismissed, and it is shown again
        // on every resume while access is still missing.
        Snackbar.make(
            binding.root,
            "\"All Files Access\" needed to write to your sync folder",
            Snackbar.LENGTH_INDEFINITE
        ).setAction("Grant") {
            // If no screen handles the per-app settings intent, the catch opens the general
            // all-files-access list instead.
            try {
                startActivity(Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")
                ))
            } catch (_: Exception) {
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        }.show()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Config
    // ─────────────────────────────────────────────────────────────────────────

    private fun openConfig() {
        startActivity(Intent(this, ConfigActivity::class.java))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Sync
    // ─────────────────────────────────────────────────────────────────────────

    private fun startSync() {
        // The UI switches before enqueueing, so Sync Now is disabled at once instead of waiting
        // for the first WorkInfo update.
        setSyncingUi(true, "Starting sync…")

        // The request runs expedited when quota allows; otherwise it falls back to an ordinary
        // request instead of failing.
        val req = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // REPLACE cancels any run already under WORK_NAME and puts this request in its place.
        WorkManager.getInstance(this)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, req)

        attachSyncObserver()
    }

    private fun cancelSync() {
        // Disable the button immediately so it can't be double-tapped
        binding.btnCancelSync.isEnabled = false
        binding.tvSyncStatus.text = "Cancelling…"
        WorkManager.getInstance(this).cancelUniqueWork(WORK_NAME)
        // The WorkInfo state change will call setSyncingUi(false, ...) via the observer,
        // which re-enables the Cancel button and restores the Sync Now button.
    }

    private fun attachSyncObserver() {
        // removeObservers only drops observers tied to this activity. Without this call, each
        // resume would add another observer and every state change would update the UI several
        // times.
        syncLiveData?.removeObservers(this)
        WorkManager.getInstance(this)
            .getWorkInfosForUniqueWorkLiveData(WORK_NAME)
            .also { syncLiveData = it }
            .observe(this) { infos ->
                val wi = infos?.firstOrNull() ?: return@observe
                // Other states, such as BLOCKED, fall to else and change nothing.
                when (wi.state) {
                    WorkInfo.State.ENQUEUED,
                    WorkInfo.State.RUNNING -> {
                        // Reads the "msg" key from the run's progress data, with a fallback for
                        // updates that carry none.
                        val msg = wi.progress.getString("msg") ?: "Working…"
                        setSyncingUi(true, msg)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        val msg = wi.outputData.getString("msg") ?: "Done"
                        setSyncingUi(false, msg)
                        binding.tvSyncStatus.text = msg
                        // This runs last, so the status line ends up showing the stored
                        // lastSyncStatus, and the last-sync time is reloaded.
                        refreshStaticUi()
                    }
                    WorkInfo.State.FAILED -> {
                        val msg = wi.outputData.getString("msg") ?: "Sync failed"
                        setSyncingUi(false, msg)
                        binding.tvSyncStatus.text = msg
                        refreshStaticUi()
                    }
                    WorkInfo.State.CANCELLED -> {
                        val msg = wi.outputData.getString("msg") ?: "Sync cancelled"
                        setSyncingUi(false, msg)
                        // The worker stores no status when cancelled, so the stored one would be
                        // stale: reload the rest of the dashboard first.
                        refreshStaticUi()
                        binding.tvSyncStatus.text = msg
                    }
                    else -> {}
                }
            }
    }

    /**
     * RUNNING updates call this with syncing true, which leaves isEnabled untouched. So a Cancel
     * button disabled by cancelSync stays disabled until the run ends.
     */
    private fun setSyncingUi(syncing: Boolean, statusMsg: String) {
        binding.btnSyncNow.isEnabled        = !syncing
        binding.btnCancelSync.visibility    = if (syncing) View.VISIBLE else View.GONE
        if (!syncing) binding.btnCancelSync.isEnabled = true
        binding.progressBar.visibility      = if (syncing) View.VISIBLE else View.GONE
        binding.tvSyncStatus.text           = statusMsg
    }
}
