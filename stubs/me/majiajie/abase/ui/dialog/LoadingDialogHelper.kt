// 替身（stand-in）：作者另一个库中的 LoadingDialogHelper 在这里拿不到，
// 这是一个小而可用的替代品：弹出一个真的对话框显示消息，只有 ConnectBluetoothDeviceActivity 用到的成员。
package me.majiajie.abase.ui.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

/**
 * 加载对话框
 */
class LoadingDialogHelper(private val context: Context) {

    private var mDialog: AlertDialog? = null

    /**
     * 显示加载对话框
     */
    fun showLoading(msg: String) {
        val dialog = mDialog ?: AlertDialog.Builder(context).setCancelable(false).create()
        mDialog = dialog
        dialog.setMessage(msg)
        dialog.show()
    }

    /**
     * 关闭加载对话框
     */
    fun hideLoading() {
        mDialog?.dismiss()
    }
}
