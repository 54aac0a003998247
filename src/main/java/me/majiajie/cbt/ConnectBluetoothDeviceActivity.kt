/*
 * Abstract host activity for the device-connection screen. It applies the library theme, sets its
 * layout, treats the toolbar home button as back, and exposes a lazily created loading dialog
 * through showLoading and hideLoading.
 */
package me.majiajie.cbt

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import me.majiajie.abase.ui.dialog.LoadingDialogHelper

/**
 * 连接蓝牙设备的页面
 */
abstract class ConnectBluetoothDeviceActivity : AppCompatActivity(),
    BluetoothDevicesFragment.BluetoothDevicesCallback {

    private val mLoadingDialogHelper by lazy { LoadingDialogHelper(this) }

    /**
     * The theme is set before super.onCreate so it is already in effect when the window and layout
     * are created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 重新设置主题
        setTheme(R.style.CBTTheme)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.cbt_connect_bluetooth_activity)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun showLoading(msg: String) {
        mLoadingDialogHelper.showLoading(msg)
    }

    fun hideLoading() {
        mLoadingDialogHelper.hideLoading()
    }
}
