/*
 * Wraps the scan list in a top-level object under the documents key.
 */
package ch.melvelia.webcontainer.ui.scans

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Respond (
    val documents: List<Document>
)
