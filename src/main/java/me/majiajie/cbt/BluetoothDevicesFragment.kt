/*
 * Shows nearby Bluetooth devices in a list and hands the tapped one to the host activity. When the
 * view is created, it asks for Bluetooth permission through an activity-result contract. Only a
 * grant starts the scan, so the scan button also just relaunches that request. While scanning, one
 * LiveData from BluetoothScan refills the adapter and another shows or hides the progress view.
 * The host activity must implement BluetoothDevicesCallback, and a line of text reports a refused
 * permission or a scan that could not start.
 */
package me.majiajie.cbt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * 蓝牙设备列表：请求蓝牙权限，扫描并显示附近的蓝牙设备，选中的设备交给 [BluetoothDevicesCallback]
 */
@SuppressLint("MissingPermission")
class BluetoothDevicesFragment : Fragment(R.layout.cbt_bluetooth_devices_fragment) {

    /**
     * 选中蓝牙设备的回调，由所在的 Activity 实现
     */
    interface BluetoothDevicesCallback {

        /**
         * 用户选中了蓝牙设备
         */
        fun onSelectedBluetoothDevice(device: BluetoothDevice)
    }

    /**
     * Set in onCreate, which runs before any view exists. The permission callback and the
     * listeners set up in onViewCreated all depend on it.
     */
    private lateinit var mBluetoothScan: BluetoothScan

    /**
     * The contract has to be registered while the fragment is being built, so it is created in a
     * property initializer. On a grant, the scan starts with a null types argument.
     * showMessage(null) hides the message when startScan succeeds, and the scan-failed text is
     * shown when it returns false.
     */
    private val mRequestPermission = registerForActivityResult(RequestBluetoothPermission()) {
        if (it) {
            showMessage(if (mBluetoothScan.startScan(null)) null else R.string.cbt_scan_failed)
        } else {
            showMessage(R.string.cbt_permission_denied)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here and not in the field initializer because requireActivity() throws until the
        // fragment is attached.
        mBluetoothScan = BluetoothScan(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progress = view.findViewById<View>(R.id.cbt_progress)
        val adapter = DevicesAdapter()
        view.findViewById<ListView>(R.id.cbt_list).apply {
            this.adapter = adapter
            // Stopping the scan first means discovery has ended before the device is handed over.
            // The cast throws ClassCastException if the host activity does not implement
            // BluetoothDevicesCallback.
            setOnItemClickListener { _, _, position, _ ->
                mBluetoothScan.stopScan()
                (requireActivity() as BluetoothDevicesCallback)
                    .onSelectedBluetoothDevice(adapter.getItem(position)!!.device)
            }
        }
        view.findViewById<View>(R.id.cbt_scan).setOnClickListener { mRequestPermission.launch(null) }

        // Each emission replaces the whole list and does not merge into it. viewLifecycleOwner
        // drops both observers when the view is destroyed, so a recreated view does not collect
        // duplicate observers.
        mBluetoothScan.bluetoothDevices.observe(viewLifecycleOwner) {
            adapter.clear()
            adapter.addAll(it)
        }
        mBluetoothScan.bluetoothScaning.observe(viewLifecycleOwner) {
            progress.visibility = if (it) View.VISIBLE else View.GONE
        }

        // Runs on every view creation. If permission is already held, the contract grants without
        // showing a dialog, and scanning starts right away.
        mRequestPermission.launch(null)
    }

    /**
     * 显示提示信息，null 则隐藏
     */
    private fun showMessage(@StringRes msg: Int?) {
        requireView().findViewById<TextView>(R.id.cbt_message).apply {
            visibility = if (msg == null) View.GONE else View.VISIBLE
            msg?.let { setText(it) }
        }
    }

    /**
     * 列表的一行：名称，地址和信号强度
     */
    private inner class DevicesAdapter : ArrayAdapter<BluetoothScanResult>(
        requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1
    ) {
        /**
         * super.getView inflates or reuses the two-line row and fills text1 from toString(); both
         * lines are then overwritten. For example, address 00:11:22:33:44:02 with rssi -40 gives
         * "00:11:22:33:44:02 RSSI: -40" in text2.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val item = getItem(position)!!
            view.findViewById<TextView>(android.R.id.text1).text = item.device.name
            view.findViewById<TextView>(android.R.id.text2).text =
                getString(R.string.cbt_device_info, item.device.address, item.rssi)
            return view
        }
    }
}
