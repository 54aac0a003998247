/*
 * Runs classic Bluetooth discovery tied to an activity's lifecycle and publishes found devices and
 * scanning state as LiveData. Lifecycle onCreate registers the receiver, and onDestroy cancels
 * discovery, unregisters it and drops the context, so results reach the LiveData only between
 * those two events. The receiver turns start and finish broadcasts into the scanning flag. It
 * merges each found device into a de-duplicated list sorted by signal strength.
 */
package me.majiajie.cbt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * 蓝牙扫描支持
 */
@SuppressLint("MissingPermission")
class BluetoothScan(
    activity: FragmentActivity
) : DefaultLifecycleObserver {

    /**
     * Kept nullable so onDestroy can drop the activity reference; registering and unregistering
     * the receiver both go through it.
     */
    private var context: Context? = activity

    private val bluetoothAdapter by lazy { BluetoothAdapter.getDefaultAdapter() }

    private val mutableBluetoothDevices = MutableLiveData<List<BluetoothScanResult>>()

    private val mutableBluetoothScaning = MutableLiveData<Boolean>()

    // 搜索过滤使用
    private var showType: List<BluetoothMajorDeviceType>? = null

    /**
     * 发现的蓝牙设备
     */
    val bluetoothDevices: LiveData<List<BluetoothScanResult>> = mutableBluetoothDevices

    /**
     * 是否正在扫描
     */
    val bluetoothScaning: LiveData<Boolean> = mutableBluetoothScaning

    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    mutableBluetoothScaning.postValue(true)
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    mutableBluetoothScaning.postValue(false)
                }
                BluetoothDevice.ACTION_FOUND -> {
                    // A found device also sets the flag, so observers see scanning as true even
                    // when no started broadcast reached this receiver.
                    if (mutableBluetoothScaning.value != true) {
                        mutableBluetoothScaning.postValue(true)
                    }

                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?: return

                    // 过滤掉未命名和不感兴趣的外设类型
                    if (device.name.isNullOrBlank()) {
                        return
                    }
                    // A null or empty showType means no filtering. Otherwise the device's major
                    // type must be in the list, and a device with no class counts as
                    // UNCATEGORIZED.
                    showType?.let {
                        if (it.isNotEmpty()) {
                            if (!it.contains(BluetoothMajorDeviceType.findByClass(device.bluetoothClass))) {
                                return
                            }
                        }
                    }

                    // A missing RSSI extra defaults to 0. The sort below orders by negated RSSI
                    // ascending, so the strongest comes first: -40 maps to 40 and -70 to 70,
                    // putting -40 ahead, and a 0 sorts before any negative reading.
                    val rssi =
                        intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0)
                    val newItem = BluetoothScanResult(device, rssi)
                    // The receiver runs on the main thread, so the list is set at once and the next
                    // broadcast reads it.
                    val old = mutableBluetoothDevices.value ?: emptyList()
                    // Any earlier entry with the same address is dropped and the new one appended,
                    // so a device found again keeps a single row carrying its latest RSSI.
                    val list = old.filter { it.device.address != device.address } + listOf(newItem)

                    // 按强度排序
                    mutableBluetoothDevices.value = list.sortedBy {
                        -it.rssi
                    }
                }
            }
        }
    }

    init {
        activity.lifecycle.addObserver(this)
    }

    /**
     * 开始扫描蓝牙，通过 [bluetoothDevices] 获取扫描结果，通过 [bluetoothScaning] 获取扫描状态
     * 注意：需先检查蓝牙权限，然后检查扫描权限
     *
     * @param showBluetoothDeviceType 需要扫描结果而过滤的蓝牙外设类型，列表为空或为 null 代表不进行过滤
     *
     * @return 扫描是否开始成功
     */
    fun startScan(showBluetoothDeviceType: List<BluetoothMajorDeviceType>?): Boolean {
        if (bluetoothAdapter == null) {
            return false
        }
        showType = showBluetoothDeviceType
        // If discovery is already running it is not restarted and true is returned, but the new
        // filter still applies to devices found from then on.
        return if (!bluetoothAdapter.isDiscovering) {
            bluetoothAdapter.startDiscovery()
        } else {
            true
        }
    }

    /**
     * 停止搜索
     */
    fun stopScan() {
        bluetoothAdapter?.cancelDiscovery()
    }

    override fun onCreate(owner: LifecycleOwner) {
        try {
            IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
                addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                context?.registerReceiver(receiver, this)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        bluetoothAdapter?.cancelDiscovery()
        try {
            context?.unregisterReceiver(receiver)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        context = null
    }
}
