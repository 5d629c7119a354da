package hu.lorvivio.servicephoto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * A csomagtelepítő eredménye: jóváhagyáshoz megnyitja a rendszer párbeszédét; hibánál az
 * "update" beállításokba írja az okát, amit a MainViewModel egyszer megmutat.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> context.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
                .putString("installError", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "hibakód: $status")
                .apply()
        }
    }
}
