package net.ixnotix.erasmussync

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import net.ixnotix.erasmussync.databinding.ActivityConfigBinding

// ─── Config Activity ──────────────────────────────────────────────────────────

class ConfigActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConfigBinding
    private lateinit var settings: SettingsManager

    companion object {
        /** The one unique name of the periodic auto-sync work, so a new schedule replaces the old. */
        const val AUTO_WORK_NAME = "erasmussync_auto"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)
        settings = SettingsManager(this)

        binding.etServerUrl.setText(settings.serverUrl)
        binding.etUsername.setText(settings.username)
        binding.etPassword.setText(settings.password)
        binding.etLocalFolder.setText(settings.localFolder)
        binding.switchAutoSync.isChecked = settings.autoSyncEnabled
        binding.etSyncInterval.setText(settings.syncIntervalHours.toString())

        binding.btnSave.setOnClickListener { save() }
    }

    // Stored as typed: MainActivity's isConfigured() decides whether the dashboard shows.
    private fun save() {
        settings.serverUrl       = binding.etServerUrl.text.toString()
        settings.username        = binding.etUsername.text.toString()
        settings.password        = binding.etPassword.text.toString()
        settings.localFolder     = binding.etLocalFolder.text.toString()
        settings.autoSyncEnabled = binding.switchAutoSync.isChecked
        // A blank or non-numeric interval keeps the stored one.
        binding.etSyncInterval.text.toString().toIntOrNull()?.let { settings.syncIntervalHours = it }

        scheduleAutoSync()
        finish()
    }

    private fun scheduleAutoSync() {
        val wm = WorkManager.getInstance(this)
        if (!settings.autoSyncEnabled) {
            wm.cancelUniqueWork(AUTO_WORK_NAME)
            return
        }
        val req = PeriodicWorkRequest.Builder(
            SyncWorker::class.java, settings.syncIntervalHours.toLong(), TimeUnit.HOURS
        ).build()
        wm.enqueueUniquePeriodicWork(AUTO_WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, req)
    }
}
