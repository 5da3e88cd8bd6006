package net.ixnotix.erasmussync.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import net.ixnotix.erasmussync.R

/**
 * View binding of res/layout/activity_main.xml. Android's Gradle plugin generates these classes;
 * it is not part of this build, so this one is written by hand.
 */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar                  = root.findViewById(R.id.toolbar)
    val layoutNotConfigured: LinearLayout = root.findViewById(R.id.layoutNotConfigured)
    val btnGoToConfig: Button             = root.findViewById(R.id.btnGoToConfig)
    val layoutDashboard: LinearLayout     = root.findViewById(R.id.layoutDashboard)
    val tvServerUrl: TextView             = root.findViewById(R.id.tvServerUrl)
    val tvUsername: TextView              = root.findViewById(R.id.tvUsername)
    val tvLocalFolder: TextView           = root.findViewById(R.id.tvLocalFolder)
    val tvLastSync: TextView              = root.findViewById(R.id.tvLastSync)
    val tvSyncStatus: TextView            = root.findViewById(R.id.tvSyncStatus)
    val progressBar: ProgressBar          = root.findViewById(R.id.progressBar)
    val btnSyncNow: Button                = root.findViewById(R.id.btnSyncNow)
    val btnCancelSync: Button             = root.findViewById(R.id.btnCancelSync)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
