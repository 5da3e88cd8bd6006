package net.ixnotix.erasmussync

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// ─── Server API ───────────────────────────────────────────────────────────────

/**
 * Blocking client of the sync server's JSON API. SyncWorker runs every call on Dispatchers.IO.
 * Any answer other than 2xx throws an IOException naming the call and the HTTP status.
 */
class ApiClient(private val serverUrl: String) {

    fun login(username: String, password: String): String {
        val conn = open("/api/login", token = null)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use {
            it.write(JSONObject().put("username", username).put("password", password).toString().toByteArray())
        }
        return JSONObject(readText(conn, "login")).getString("token")
    }

    fun listFiles(token: String): List<RemoteFile> {
        val files = JSONObject(readText(open("/api/files", token), "list files")).getJSONArray("files")
        return (0 until files.length()).map { i ->
            val f = files.getJSONObject(i)
            RemoteFile(f.getString("path"), f.getLong("size"), f.getDouble("modified"), f.getString("sha256"))
        }
    }

    fun checkCancel(token: String): Boolean =
        JSONObject(readText(open("/api/cancel", token), "check cancel")).getBoolean("cancel")

    fun downloadFileTo(token: String, path: String, dest: File) {
        val conn = open("/api/download?path=${URLEncoder.encode(path, "UTF-8")}", token)
        expectOk(conn, "download $path")
        conn.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
    }

    private fun open(endpoint: String, token: String?) =
        (URL(serverUrl + endpoint).openConnection() as HttpURLConnection).apply {
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun expectOk(conn: HttpURLConnection, call: String) {
        val status = conn.responseCode
        if (status !in 200..299) {
            conn.disconnect()
            throw IOException("$call failed: HTTP $status")
        }
    }

    private fun readText(conn: HttpURLConnection, call: String): String {
        expectOk(conn, call)
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
