/*
 * Converts UUIDs to and from their canonical string form for Moshi, and a malformed string makes
 * fromString throw.
 */
package ch.melvelia.webcontainer.ui.scans

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

class UUIDAdapter {
    @ToJson
    fun toJson(uuid: UUID): String {
        return uuid.toString()
    }
    @FromJson
    fun fromJson(uuid: String): UUID {
        return UUID.fromString(uuid)
    }
}
