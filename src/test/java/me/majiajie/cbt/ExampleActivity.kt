/*
 * Minimal subclass used by the tests: picking a device shows the loading dialog with its name,
 * which the tap test reads back.
 */
package me.majiajie.cbt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

/**
 * 使用示例：应用继承 [ConnectBluetoothDeviceActivity]，选中设备后显示加载框
 */
class ExampleActivity : ConnectBluetoothDeviceActivity() {

    @SuppressLint("MissingPermission")
    override fun onSelectedBluetoothDevice(device: BluetoothDevice) {
        showLoading(device.name)
        // 在这里连接设备，完成后调用 hideLoading()
    }
}
