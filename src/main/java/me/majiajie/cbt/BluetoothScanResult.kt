package me.majiajie.cbt

import android.bluetooth.BluetoothDevice

/**
 * 蓝牙扫描发现设备的结果
 */
data class BluetoothScanResult(
    val device: BluetoothDevice,
    val rssi: Short
)
