/*
 * Launches the ML Kit document scanner, saves the resulting PDF in app-private storage, and lists
 * or deletes saved scans. launch picks a fresh id and starts the scanner through the caller's
 * launcher. The caller then hands the returned PDF to writePDF, which stores it as
 * filesDir/<id>/document.pdf using the id kept in currentFileId. getDocuments rebuilds Document
 * records from those directory names, and deleteDocument finds a scan through that listing before
 * removing its directory.
 */
package ch.melvelia.webcontainer.ui.scans

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import ch.topal.app.R
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions.RESULT_FORMAT_PDF
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object Scan {

    /**
     * Set by launch and read by writePDF, so the most recent launch decides where a result is
     * saved.
     */
    private var currentFileId: String? = null

    fun launch(
        activity: Activity,
        scannerLauncher: ActivityResultLauncher<IntentSenderRequest>,
        type: String
    ) {

        // For type "invoice" this yields "invoice_" followed by a random UUID, which later becomes
        // the directory name.
        currentFileId = type + "_" +  UUID.randomUUID().toString()

        val options = GmsDocumentScannerOptions.Builder()
            .setScannerMode(3)
            .setGalleryImportAllowed(true)
            .setResultFormats(RESULT_FORMAT_PDF)
            .build()

        val scanner = GmsDocumentScanning.getClient(options)

        val scanTask = scanner.getStartScanIntent(activity)

        scanTask.addOnSuccessListener {
            scannerLauncher.launch(IntentSenderRequest.Builder(it).build())
        }.addOnFailureListener {
            Toast.makeText(activity, R.string.couldNotOpenScanner, Toast.LENGTH_LONG).show()
            Log.e("Document Scanner",it.message.toString())
        }

    }

    /**
     * Does nothing when no launch has run yet.
     */
    fun writePDF(context: Context, pdf: GmsDocumentScanningResult.Pdf) {

        currentFileId?.let {

            val file = getFile(context, it)
            file.parentFile?.mkdirs()

            context.contentResolver.openInputStream(pdf.uri).use { input ->
                FileOutputStream(file).use {
                    // If the resolver returns no stream, the file is still created but left empty.
                    input?.copyTo(it)
                }
            }
        }
    }

    fun getDocuments(context: Context, baseDomain: String): List<Document>? {

        val documents: MutableList<Document> = mutableListOf()

        val contents = context.filesDir.listFiles()

        // Each scan lives in its own directory named "<type>_<uuid>"
        contents?.forEach {
            if(it.isDirectory) {

                // The uid is taken after the last underscore and the type before it. A
                // name not ending in a UUID makes fromString throw.
                val uid = it.name.split("_").last()
                // For a directory named "id_card_<uuid>" this gives the type "id_card", so types
                // with underscores round-trip.
                val type = it.name.substringBeforeLast("_")

                documents.add(Document(
                    uid = UUID.fromString(uid),
                    type = type,
                    url = "https://${baseDomain}/native/blob/${uid}",
                    timestamp = (it.lastModified() / 1000).toString()
                ))

            }
        } ?: return null

        return documents

    }

    fun getFile(context: Context, type: String, uuid: UUID): File {
        return getFile(context, "${type}_${uuid}")
    }

    private fun getFile(context: Context, fileId: String): File {
        return File(context.filesDir.toString() + "/" + fileId + "/document.pdf")
    }

    /**
     * Goes through getDocuments to recover the type, so an unknown uuid changes nothing and a
     * match removes its whole scan directory.
     */
    fun deleteDocument(context: Context, baseDomain: String, uuid: UUID) {
        (getDocuments(context, baseDomain) ?: listOf()).firstOrNull { it.uid == uuid }?.let {
            getFile(context, it.type, it.uid).parentFile?.deleteRecursively()
        }
    }
    
}
