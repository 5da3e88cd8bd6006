package net.ixnotix.erasmussync.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import net.ixnotix.erasmussync.R

/**
 * View binding of res/layout/activity_config.xml, written by hand like [ActivityMainBinding].
 */
class ActivityConfigBinding private constructor(val root: LinearLayout) {
    val etServerUrl: EditText       = root.findViewById(R.id.etServerUrl)
    val etUsername: EditText        = root.findViewById(R.id.etUsername)
    val etPassword: EditText        = root.findViewById(R.id.etPassword)
    val etLocalFolder: EditText     = root.findViewById(R.id.etLocalFolder)
    val switchAutoSync: SwitchCompat = root.findViewById(R.id.switchAutoSync)
    val etSyncInterval: EditText    = root.findViewById(R.id.etSyncInterval)
    val btnSave: Button             = root.findViewById(R.id.btnSave)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityConfigBinding(inflater.inflate(R.layout.activity_config, null, false) as LinearLayout)
    }
}
