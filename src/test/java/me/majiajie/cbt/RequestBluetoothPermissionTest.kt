/*
 * Checks RequestBluetoothPermission.parseResult. It should give true only for RESULT_OK with a
 * non-empty grant array whose entries are all 0. A cancel, a null intent, a missing extra, an
 * empty array or any -1 should give false.
 */
package me.majiajie.cbt

import android.app.Activity
import android.content.Intent

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestBluetoothPermissionTest {

    @Test
    fun parseResultGrantsOnlyWhenEveryPermissionIsGranted() {
        val contract = RequestBluetoothPermission()
        // This is the grant-results extra key used by androidx's multiple-permissions contract. In
        // it, 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        fun result(vararg grants: Int) = Intent().putExtra(
            "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", grants
        )
        assertFalse(contract.parseResult(Activity.RESULT_CANCELED, result(0)))
        assertFalse(contract.parseResult(Activity.RESULT_OK, null))
        assertFalse(contract.parseResult(Activity.RESULT_OK, Intent()))
        // An empty grant array must not count as a grant.
        assertFalse(contract.parseResult(Activity.RESULT_OK, result()))
        assertFalse(contract.parseResult(Activity.RESULT_OK, result(0, -1)))
        assertTrue(contract.parseResult(Activity.RESULT_OK, result(0, 0)))
    }
}
