/*
 * Maps the major device class reported by an Android BluetoothClass onto this library's own enum,
 * so callers such as the scan filter compare enum values instead of raw integer constants.
 */
package me.majiajie.cbt

import android.bluetooth.BluetoothClass

/**
 * 蓝牙设备树形结构上层级的目录
 */
enum class BluetoothMajorDeviceType {

    /**
     * 未指定
     */
    MISC,

    /**
     * 电脑
     */
    COMPUTER,

    /**
     * 手机
     */
    PHONE,

    /**
     * 网络设备
     */
    NETWORKING,

    /**
     * 音频、视频输入输出设备。
     */
    AUDIO_VIDEO,

    /**
     * 键盘和鼠标
     */
    PERIPHERAL,

    /**
     * 打印机、相机、扫描仪、复印件
     */
    IMAGING,

    /**
     * 可穿戴设备
     */
    WEARABLE,

    /**
     * 玩具
     */
    TOY,

    /**
     * 医疗保健设备
     */
    HEALTH,

    /**
     * 不在上面的目录中
     */
    UNCATEGORIZED;

    companion object {

        /**
         * 根据 [BluetoothClass] 分类找到对应的设备类型
         */
        fun findByClass(bluetoothClass: BluetoothClass?): BluetoothMajorDeviceType {

            // A null bluetoothClass makes the subject null, which matches no branch and falls to
            // UNCATEGORIZED. Any major class value not listed below also gives UNCATEGORIZED, so
            // the result is never null.
            return when (bluetoothClass?.majorDeviceClass) {
                BluetoothClass.Device.Major.MISC -> MISC
                BluetoothClass.Device.Major.COMPUTER -> COMPUTER
                BluetoothClass.Device.Major.PHONE -> PHONE
                BluetoothClass.Device.Major.NETWORKING -> NETWORKING
                BluetoothClass.Device.Major.AUDIO_VIDEO -> AUDIO_VIDEO
                BluetoothClass.Device.Major.PERIPHERAL -> PERIPHERAL
                BluetoothClass.Device.Major.IMAGING -> IMAGING
                BluetoothClass.Device.Major.WEARABLE -> WEARABLE
                BluetoothClass.Device.Major.TOY -> TOY
                BluetoothClass.Device.Major.HEALTH -> HEALTH
                else -> UNCATEGORIZED
            }

        }
    }

}
