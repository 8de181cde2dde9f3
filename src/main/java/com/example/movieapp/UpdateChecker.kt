package com.example.movieapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Reads the newest version from the server and, when it is newer than the installed one, offers
 * its download link in a dialog. Any failure is only logged.
 */
class UpdateChecker(private val context: Context) {

    companion object {
        /** Set by tests: MainActivity then skips the notification permission prompt. */
        var testMode = false
    }

    fun check() {
        Thread {
            try {
                val json = JSONObject(java.net.URL(RetrofitClient.baseUrl + "check_update.php").readText())
                val latest = json.getInt("version_code")
                val installed = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0))
                if (latest > installed) {
                    val activity = context as? Activity ?: return@Thread
                    activity.runOnUiThread {
                        if (!activity.isFinishing) showDialog(activity, json.optString("version_name"), json.getString("download_url"))
                    }
                }
            } catch (e: Exception) {
                Log.e("UpdateChecker", "Semakan kemas kini gagal: ${e.message}")
            }
        }.start()
    }

    private fun showDialog(activity: Activity, versionName: String, downloadUrl: String) {
        AlertDialog.Builder(activity)
            .setTitle("Kemas kini tersedia")
            .setMessage("Versi baharu $versionName sudah ada. Muat turun sekarang?")
            .setPositiveButton("Muat Turun") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
            }
            .setNegativeButton("Nanti", null)
            .show()
    }
}
