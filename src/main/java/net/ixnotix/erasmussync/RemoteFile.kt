package net.ixnotix.erasmussync

// ─── Data classes ─────────────────────────────────────────────────────────────

data class RemoteFile(
    val path    : String,
    val size    : Long,
    val modified: Double,
    val sha256  : String
)
