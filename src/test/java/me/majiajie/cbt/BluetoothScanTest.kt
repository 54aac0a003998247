package me.majiajie.cbt

import android.app.Activity
import android.bluetooth.BluetoothClass
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        val scan = BluetoothScan(controller.get())
        controller.setup()
        assertTrue(scan.startScan(listOf(BluetoothMajorDeviceType.PHONE)))
        found("00:11:22:33:44:01", "Laptop", -40, BluetoothClass.Device.Major.COMPUTER)
        val phone = found("00:11:22:33:44:02", "Phone", -50, BluetoothClass.Device.Major.PHONE)
        idle()
        assertEquals(listOf(phone), scan.bluetoothDevices.value!!.map { it.device })
    }

    @Test
    fun findByClassGivesUncategorizedForNullAndUnknownMajor() {
        val unknown = ReflectionHelpers.callConstructor(
            BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, 0x1E00)
        )
        assertEquals(BluetoothMajorDeviceType.UNCATEGORIZED, BluetoothMajorDeviceType.findByClass(null))
        assertEquals(BluetoothMajorDeviceType.UNCATEGORIZED, BluetoothMajorDeviceType.findByClass(unknown))
    }

    @Test
    fun parseResultGrantsOnlyWhenEveryPermissionIsGranted() {
        val contract = RequestBluetoothPermission()
        fun result(vararg grants: Int) = Intent().putExtra(
            "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", grants
        )
        assertFalse(contract.parseResult(Activity.RESULT_CANCELED, result(0)))
        assertFalse(contract.parseResult(Activity.RESULT_OK, null))
        assertFalse(contract.parseResult(Activity.RESULT_OK, Intent()))
        assertFalse(contract.parseResult(Activity.RESULT_OK, result()))
        assertFalse(contract.parseResult(Activity.RESULT_OK, result(0, -1)))
        assertTrue(contract.parseResult(Activity.RESULT_OK, result(0, 0)))
    }
}
