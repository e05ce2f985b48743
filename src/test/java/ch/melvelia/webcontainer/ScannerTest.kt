/*
 * Follows a scan from the native scanner endpoint to a stored document. With the camera permission
 * granted and a scanner installed, GET /native/scanner launches the scanner's intent sender and
 * answers 204, and an OK result is copied into filesDir as <type>_<uid>/document.pdf. The other
 * tests cover a missing permission, a result that is not OK and a device with no scanner.
 */
package ch.melvelia.webcontainer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import ch.melvelia.webcontainer.ui.constants.Constants
import ch.topal.app.R
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    /**
     * tax_return holds an underscore, yet it comes back whole as the listed type.
     */
    private val scanner = "https://staging.webapp.example/native/scanner?type=tax_return"

    /** Installs the device's document scanner: the activity that answers its start intent. */
    private fun installScanner(activity: Activity) {
        // getStartScanIntent fails unless some activity answers ACTION_SCAN; the last test leaves
        // this out to make it fail.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(GmsDocumentScanner.ACTION_SCAN),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "scanner" } })
    }

    @Test
    fun scannedPdfIsStoredAndListed() {
        val activity = startApp().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        installScanner(activity)

        assertEquals(204, activity.request("GET", scanner)!!.statusCode)
        // The scanner runs through an IntentSender, so its request code is taken from the last
        // intent-sender request and handed back with the result.
        val launched = shadowOf(activity).lastIntentSenderRequest

        // the scanner returns its PDF
        val pdf = File(activity.cacheDir, "scan.pdf").apply { writeBytes(byteArrayOf(37, 80, 68, 70)) }
        // The result's data is a file Uri in cacheDir, and the app copies those bytes, which the
        // check below compares.
        shadowOf(activity).callOnActivityResult(launched.requestCode, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(pdf)))

        val document = activity.json("GET", "https://staging.webapp.example/native/documents")
            .getJSONArray("documents").getJSONObject(0)
        assertEquals("tax_return", document.getString("type"))
        assertArrayEquals(pdf.readBytes(), File(activity.filesDir,
            "tax_return_${document.getString("uid")}/document.pdf").readBytes())
    }

    @Test
    fun withoutTheCameraPermissionItIsRequestedAndNothingLaunched() {
        val activity = startApp().get()
        installScanner(activity)

        // The answer comes at once as 405 and a permission request is made, but no scanner is
        // launched.
        assertEquals(405, activity.request("GET", scanner)!!.statusCode)

        val requested = shadowOf(activity).lastRequestedPermission
        assertEquals(Constants.CAMERA_PERMISSION_ID, requested.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), requested.requestedPermissions)
        assertNull(shadowOf(activity).lastIntentSenderRequest)
    }

    @Test
    fun scannerResultsThatAreNotOkStoreNothing() {
        val activity = startApp().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        installScanner(activity)
        activity.request("GET", scanner)

        // A valid PDF Uri with RESULT_CANCELED still stores nothing, so the result code alone
        // decides.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode,
            Activity.RESULT_CANCELED, Intent().setData(Uri.fromFile(
                File(activity.cacheDir, "scan.pdf").apply { writeBytes(byteArrayOf(37)) })))

        assertTrue(activity.filesDir.listFiles()!!.none { it.name.startsWith("tax_return_") })
    }

    @Test
    fun scannerThatCannotOpenShowsAToast() {
        val activity = startApp().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

        // No scanner is installed here, so the start task fails and a toast with
        // couldNotOpenScanner shows instead.
        activity.request("GET", scanner)

        assertEquals(activity.getString(R.string.couldNotOpenScanner), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).lastIntentSenderRequest)
    }
}
