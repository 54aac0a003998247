/*
 * Defines an activity-result contract that asks for the Bluetooth scanning permissions suited to
 * the running Android version, and yields true only when every one is granted.
 * getSynchronousResult is consulted first and short-circuits to true when all are already held.
 * Otherwise createIntent sends the standard multiple-permission request and parseResult reads its
 * grant array.
 */
package me.majiajie.cbt

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class RequestBluetoothPermission : ActivityResultContract<Void?, Boolean>() {

    /**
     * Computed on first use and shared by getSynchronousResult and createIntent, so the
     * permissions checked are exactly the ones requested.
     */
    private val mBluetoothPermissions: Array<String> by lazy {
        // 在 API28（安卓 P） 和以下，需要请求 ACCESS_COARSE_LOCATION 来扫描蓝牙
        // API29（安卓 Q） ~ API30（安卓 R）需要请求 ACCESS_FINE_LOCATION 来扫描蓝牙
        // API31（安卓 S） 以上提供了 BLUETOOTH_SCAN 权限
        when {
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> {
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.R -> {
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
            else -> {
                arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
            }
        }
    }

    override fun createIntent(context: Context, input: Void?): Intent {
        // Uses the same action and extra as the platform's RequestMultiplePermissions contract, so
        // the permission request activity handles it and returns grant results under that
        // contract's extra.
        return Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
            .putExtra(
                ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS,
                mBluetoothPermissions
            )
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        // A cancelled request or missing data gives false rather than an error.
        if (resultCode != Activity.RESULT_OK) {
            return false
        }
        if (intent == null) {
            return false
        }
        val grantResults =
            intent.getIntArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS)
                ?: return false
        // Every requested permission must be granted; one denial makes the result false. An empty
        // result array means the request was interrupted, which counts as denied.
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    override fun getSynchronousResult(
        context: Context,
        input: Void?
    ): SynchronousResult<Boolean>? {
        // Returning null tells the launcher to start the intent; a non-null result is delivered at
        // once without showing any dialog.
        return if (
            mBluetoothPermissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        ) {
            SynchronousResult(true)
        } else null
    }
}
