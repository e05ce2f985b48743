/*
 * Carries one stored scan's id, type, download link and modification time for JSON.
 */
package ch.melvelia.webcontainer.ui.scans

import com.squareup.moshi.JsonClass
import java.util.UUID

@JsonClass(generateAdapter = true)
data class Document (
    val uid: UUID,
    val type: String,
    val url: String,
    val timestamp: String
)
