/*
 * Robolectric tests that drive ExampleActivity through ConnectBluetoothDeviceActivity and its
 * BluetoothDevicesFragment. Top-level helpers fake discovery broadcasts and drain the main looper,
 * and BluetoothScanTest reuses them. Each test grants or withholds permissions before start(),
 * because the fragment asks for permission as soon as its view exists. Assertions read discovery
 * state from the shadow default adapter and check the message, list, progress and dialog views.
 */
package me.majiajie.cbt

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A getter, so each use fetches the default adapter again rather than caching one from another
 * test.
 */
private val adapter get() = BluetoothAdapter.getDefaultAdapter()

/** 广播发现了一个设备（major 为设备类型，null 则不设置） */
fun found(address: String, name: String?, rssi: Int, major: Int? = null): BluetoothDevice {
    // The shadow device gets the given name. A BluetoothClass is only attached when a major value
    // is passed, and is built by reflection because it has no public constructor.
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    major?.let {
        shadowOf(device).setBluetoothClass(
            ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, it))
        )
    }
    // RSSI is sent as a Short because ACTION_FOUND carries it as a short extra. The broadcast is
    // queued and reaches receivers only after idle().
    RuntimeEnvironment.getApplication().sendBroadcast(
        Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort())
    )
    return device
}

/**
 * Runs the pending main-looper work, delivering queued broadcasts and any LiveData values posted
 * to the main thread.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class ConnectBluetoothDeviceActivityTest {

    // Must run before start(); otherwise the fragment's first request starts a permission activity
    // instead of granting at once.
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun start() = Robolectric.buildActivity(ExampleActivity::class.java).setup()

    private fun Activity.message() = findViewById<TextView>(R.id.cbt_message)

    private fun Activity.list() = findViewById<ListView>(R.id.cbt_list)

    @Test
    fun opensWithDeviceListAndUpArrow() {
        val activity = start().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.cbt_fragment) is BluetoothDevicesFragment)
        // Checks the home-as-up bit within displayOptions, not equality, since other display flags
        // may be set.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun upArrowFinishes() {
        val activity = start().get()
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadingDialogShowsTextAndHides() {
        val activity = start().get()
        activity.showLoading("连接中")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("连接中", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        activity.hideLoading()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun grantedPermissionStartsScanWithoutAsking() {
        grant()
        val activity = start().get()
        idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(adapter.isDiscovering)
        assertEquals(View.GONE, activity.message().visibility)
    }

    @Test
    fun deniedPermissionShowsMessageAndAsksAgainOnButton() {
        // With no grant, start() leaves a pending permission request. The test answers it with a
        // denied result built from the PackageManager extras.
        val activity = start().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        val denied = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.BLUETOOTH_SCAN))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, denied)
        idle()
        assertFalse(adapter.isDiscovering)
        assertEquals(View.VISIBLE, activity.message().visibility)
        assertEquals(activity.getString(R.string.cbt_permission_denied), activity.message().text.toString())

        // After a denial, the scan button must start a new permission request.
        activity.findViewById<View>(R.id.cbt_scan).performClick()
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun scanFailureShowsMessage() {
        grant()
        // Makes the scan fail to start, so the fragment shows the scan-failed text.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = start().get()
        idle()
        assertEquals(activity.getString(R.string.cbt_scan_failed), activity.message().text.toString())
    }

    @Test
    fun foundDevicesListedOnceStrongestFirstAndScanEndsOnLeave() {
        grant()
        val controller = start()
        val activity = controller.get()
        idle()
        found("00:11:22:33:44:01", "Far", -80)
        found("00:11:22:33:44:02", "Near", -40)
        // The device with a null name is expected to stay out of the list, since the count below
        // is 2.
        found("00:11:22:33:44:03", null, -10)
        // Same address as the first device with a stronger signal. It must update that row rather
        // than add a second one.
        found("00:11:22:33:44:01", "Far", -60)
        idle()

        val list = activity.list()
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Near", row.findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals("00:11:22:33:44:02 RSSI: -40", row.findViewById<TextView>(android.R.id.text2).text.toString())
        // Rows are sorted strongest first, so Near at -40 comes before Far. Far's -80 has been
        // replaced by -60.
        assertEquals(-60, (list.adapter.getItem(1) as BluetoothScanResult).rssi.toInt())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cbt_progress).visibility)

        // Leaving the activity must end discovery.
        controller.pause().stop().destroy()
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun tappingRowStopsScanAndHandsDeviceToActivity() {
        grant()
        val activity = start().get()
        idle()
        found("00:11:22:33:44:02", "Printer", -40)
        idle()
        val list = activity.list()
        // The click runs the fragment's listener, which stops discovery and makes ExampleActivity
        // show a loading dialog with the device name.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertFalse(adapter.isDiscovering)
        assertEquals("Printer", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
