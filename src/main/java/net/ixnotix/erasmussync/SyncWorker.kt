/*
 * Runs a one-way sync from a server into a local folder as a WorkManager foreground job. doWork
 * checks the settings, storage access and the target folder, then logs in through ApiClient and
 * lists the remote files. It hashes every file under the local folder and keeps only remote
 * entries whose relative path is missing locally or whose SHA-256 differs. Those files are
 * downloaded in batches of PARALLEL, and before each batch it checks for cancellation, a
 * server-side stop and the token's age. Progress goes out as WorkManager progress data and as
 * notification text, and the final message is stored in SettingsManager and also returned as
 * output data.
 */
package net.ixnotix.erasmussync

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Parallel sync engine.
 * Downloads every server file whose local copy is missing or has a different
 * SHA-256, in batches of [PARALLEL], and reports progress and status through
 * WorkManager progress data and [SettingsManager].
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        const val CHANNEL_ID     = "erasmussync_sync"
        const val NOTIFICATION_ID = 42
        const val PARALLEL        = 4

        /**
         * Token age after which the loop logs in again: 50 × 60 × 1,000 = 3,000,000 ms, i.e. 50
         * minutes. It is checked only between batches, so downloads already running keep the older
         * token.
         */
        private const val TOKEN_REFRESH_MS = 50 * 60 * 1_000L
    }

    private val settings = SettingsManager(context)

    /**
     * Every exit path writes lastSyncStatus, but only the success paths (empty server, nothing to
     * download, loop finished) also write lastSyncTime.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Promotes the worker to a foreground service before any network or disk work, so the
        // notification is shown for the whole run.
        setForeground(createForegroundInfo("Starting sync…"))

        if (!settings.isConfigured()) {
            val msg = "Not configured — open Config first"
            settings.lastSyncStatus = msg
            return@withContext failure(msg)
        }

        // On Android 11 and later, writing to an arbitrary local folder needs All Files Access;
        // without it the run fails before contacting the server.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            val msg = "Permission required: tap \"All Files Access\" in the app banner"
            settings.lastSyncStatus = msg
            return@withContext failure(msg)
        }

        val localRoot = File(settings.localFolder)
        // mkdirs is tried only when the folder is absent, and a false result there means it could
        // not be created.
        if (!localRoot.exists() && !localRoot.mkdirs()) {
            val msg = "Cannot create local folder: ${localRoot.absolutePath}"
            settings.lastSyncStatus = "Error: $msg"
            return@withContext failure("Error: $msg")
        }

        val api = ApiClient(settings.serverUrl)

        try {
            progress("Authenticating…")
            var token = api.login(settings.username, settings.password)
            var tokenIssuedAt = System.currentTimeMillis()
            Log.d("SyncWorker", "Authenticated")

            progress("Fetching file list from server…")
            val remoteFiles = api.listFiles(token)
            val total = remoteFiles.size
            Log.d("SyncWorker", "Remote file count: $total")

            if (total == 0) {
                val msg = "Server has no files"
                settings.lastSyncTime   = System.currentTimeMillis()
                settings.lastSyncStatus = msg
                return@withContext success(msg)
            }

            progress("Found $total file${if (total == 1) "" else "s"} on server — checking local copies…")

            // Hashes every file under the folder, including files the server does not list, so
            // this step reads the whole local tree.
            val localIndex = scanLocal(localRoot)
            Log.d("SyncWorker", "Local file count: ${localIndex.size}")

            val skipped = AtomicInteger(0)
            // A remote file is kept when no local entry has its exact relative path or the hashes
            // differ; e.g. 10 remote files with 7 matching hashes leave 3 to download and skipped
            // = 7.
            val toDownload = remoteFiles.filter { rf ->
                val local = localIndex[rf.path]
                if (local != null && local.sha256 == rf.sha256) { skipped.incrementAndGet(); false } else true
            }

            val upToDateCount = skipped.get()

            if (toDownload.isEmpty()) {
                val msg = "All $upToDateCount file${if (upToDateCount == 1) "" else "s"} up to date"
                settings.lastSyncTime   = System.currentTimeMillis()
                settings.lastSyncStatus = msg
                return@withContext success(msg)
            }

            val totalToDownload = toDownload.size
            progress("$totalToDownload to download, $upToDateCount up to date — starting ($PARALLEL parallel)…", total = totalToDownload)

            val done       = AtomicInteger(0)
            val errors     = AtomicInteger(0)
            val downloaded = AtomicInteger(0)
            val semaphore  = Semaphore(PARALLEL)

            // chunked(PARALLEL) splits the list into groups of at most 4, so 10 files become
            // batches of 4, 4 and 2. The next batch starts only after every download in the
            // current one has finished.
            toDownload.chunked(PARALLEL).forEach { batch ->
                if (isStopped) {
                    val msg = "Cancelled — ${downloaded.get()} downloaded, $upToDateCount up to date" +
                              if (errors.get() > 0) ", ${errors.get()} failed" else ""
                    settings.lastSyncStatus = msg
                    return@withContext failure(msg)
                }

                // Asks the server once per batch whether the sync should stop; an exception here
                // ends the whole run through the outer catch.
                if (api.checkCancel(token)) {
                    val msg = "Cancelled by server — ${downloaded.get()} downloaded, $upToDateCount up to date" +
                              if (errors.get() > 0) ", ${errors.get()} failed" else ""
                    settings.lastSyncStatus = msg
                    return@withContext failure(msg)
                }

                if (System.currentTimeMillis() - tokenIssuedAt > TOKEN_REFRESH_MS) {
                    Log.i("SyncWorker", "Proactively refreshing JWT token")
                    token         = api.login(settings.username, settings.password)
                    tokenIssuedAt = System.currentTimeMillis()
                }

                setForeground(createForegroundInfo("${downloaded.get()} / $totalToDownload files downloaded"))

                coroutineScope {
                    batch.map { remote ->
                        async(Dispatchers.IO) {
                            semaphore.acquire()
                            try {
                                // idx counts starts, not completions, so progress can show [3/10]
                                // while file 2 is still downloading.
                                val idx = done.incrementAndGet()
                                val logMsg = "[$idx/$totalToDownload] ${fileName(remote.path)}"
                                progress(logMsg, detail = remote.path, current = idx, total = totalToDownload)
                                try {
                                    // A failure for a single file, including a path that resolves
                                    // outside the folder, only adds to errors, and the other
                                    // downloads carry on.
                                    val dest = resolveInside(localRoot, remote.path)
                                    dest.parentFile?.mkdirs()
                                    api.downloadFileTo(token, remote.path, dest)
                                    // The remote timestamp is multiplied by 1000 to get
                                    // milliseconds, so a value of 1.5 becomes 1500.
                                    dest.setLastModified(Math.round(remote.modified * 1000L))
                                    downloaded.incrementAndGet()
                                    Log.d("SyncWorker", "Downloaded: ${remote.path} (${remote.size} B)")
                                } catch (e: Exception) {
                                    errors.incrementAndGet()
                                    Log.e("SyncWorker", "Failed: ${remote.path}: ${e.message}")
                                }
                            } finally {
                                semaphore.release()
                            }
                        }
                    }.awaitAll()
                }
            }

            val resultMsg = buildString {
                append("Sync complete: ${downloaded.get()} downloaded")
                if (upToDateCount > 0) append(", $upToDateCount up to date")
                if (errors.get() > 0) append(", ${errors.get()} failed")
            }
            Log.i("SyncWorker", resultMsg)
            settings.lastSyncTime   = System.currentTimeMillis()
            settings.lastSyncStatus = resultMsg
            success(resultMsg)

        } catch (e: Exception) {
            // Login, listing, hashing, cancel-check and token-refresh failures land here. The
            // message falls back to the exception's class name when the exception has no message.
            val msg = "Error: ${e.message ?: e::class.java.simpleName}"
            Log.e("SyncWorker", "Sync failed", e)
            settings.lastSyncStatus = msg
            failure(msg)
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private suspend fun progress(msg: String, detail: String = "", current: Int = 0, total: Int = 0) {
        // Each call replaces the whole progress map, and current and total stay 0 for messages not
        // tied to a single file.
        setProgress(workDataOf(
            "msg"     to msg,
            "detail"  to detail,
            "current" to current,
            "total"   to total,
        ))
    }

    /**
     * Output data uses the same msg key as the progress data.
     */
    private fun success(msg: String)  = Result.success(workDataOf("msg" to msg))
    private fun failure(msg: String)  = Result.failure(workDataOf("msg" to msg))

    override suspend fun getForegroundInfo(): ForegroundInfo =
        createForegroundInfo("Preparing sync…")

    private fun createForegroundInfo(text: String): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("ErasmusSync")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // From Android 14 the foreground service type must be given, here data sync; older
        // versions use the two-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    // ── File scanning ────────────────────────────────────────────────────────

    private data class LocalFile(val sha256: String)

    /**
     * An empty folder gives an empty map, so every remote file is then downloaded.
     */
    private fun scanLocal(root: File): Map<String, LocalFile> =
        root.walkTopDown()
            .filter { it.isFile }
            .associate { file ->
                val rel = file.relativeTo(root).path.replace('\\', '/')
                // Keys use forward slashes whatever the platform separator is, so they can be
                // looked up directly by remote path.
                rel to LocalFile(sha256 = file.sha256())
            }

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { stream ->
            val buf = ByteArray(65_536)
            var n: Int
            // Reads in 64 KiB chunks so that large files are never held in memory whole.
            while (stream.read(buf).also { n = it } != -1) digest.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string that is
        // compared as-is with the server's value.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Last path segment, or the whole path when that segment is empty.
    private fun fileName(path: String) = path.substringAfterLast('/').ifEmpty { path }

    // Resolves a relative path under root, rejecting any result that lies outside it.
    private fun resolveInside(root: File, path: String): File {
        // Canonical paths resolve '..' segments and symbolic links before the check, so
        // 'a/../../x' lands outside root and is rejected.
        val base = root.canonicalFile
        val dest = File(base, path).canonicalFile
        // The trailing separator stops a sibling such as /sync2 from passing as inside /sync. A
        // path that resolves to root itself also fails, since it lacks that separator.
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        if (!dest.path.startsWith(prefix)) {
            throw IOException("Path outside local folder: $path")
        }
        return dest
    }
}
