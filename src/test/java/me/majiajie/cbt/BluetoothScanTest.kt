/*
 * Robolectric tests for BluetoothScan. One checks that a types list passed to startScan keeps only
 * devices of those major classes, and the other checks that findByClass maps null and an unknown
 * major class to UNCATEGORIZED.
 */
package me.majiajie.cbt

import android.bluetooth.BluetoothClass

import androidx.fragment.app.FragmentActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class BluetoothScanTest {

    @Test
    fun startScanWithTypesLetsOnlyThoseThrough() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // Built before setup() drives the activity through its lifecycle, matching how the
        // fragment creates it in onCreate.
        val scan = BluetoothScan(controller.get())
        controller.setup()
        assertTrue(scan.startScan(listOf(BluetoothMajorDeviceType.PHONE)))
        found("00:11:22:33:44:01", "Laptop", -40, BluetoothClass.Device.Major.COMPUTER)
        val phone = found("00:11:22:33:44:02", "Phone", -50, BluetoothClass.Device.Major.PHONE)
        // Broadcasts from found() are only delivered once the main looper is idled. The COMPUTER
        // device must be absent from the result.
        idle()
        assertEquals(listOf(phone), scan.bluetoothDevices.value!!.map { it.device })
    }

    @Test
    fun findByClassGivesUncategorizedForNullAndUnknownMajor() {
        // BluetoothClass has no public constructor, so it is built by reflection from a raw class
        // int that findByClass should not recognize.
        val unknown = ReflectionHelpers.callConstructor(
            BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, 0x1E00)
        )
        assertEquals(BluetoothMajorDeviceType.UNCATEGORIZED, BluetoothMajorDeviceType.findByClass(null))
        assertEquals(BluetoothMajorDeviceType.UNCATEGORIZED, BluetoothMajorDeviceType.findByClass(unknown))
    }
}
