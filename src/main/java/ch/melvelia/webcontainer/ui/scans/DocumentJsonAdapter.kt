/*
 * Reads and writes Document as a JSON object with the keys uid, type, url and timestamp. Parsing
 * collects each field into a nullable local, skips unknown keys and builds the Document only once
 * the object ends, so key order does not matter. Writing emits all four keys in a fixed order
 * through the same field adapters.
 */
package ch.melvelia.webcontainer.ui.scans

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.UUID

class DocumentJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Document>() {
  /**
   * The index of each name here is the branch number in the when of fromJson, so a reorder must
   * change both together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uid", "type", "url", "timestamp")

  /**
   * UUID conversion is delegated to whatever adapter the given Moshi resolves for UUID.
   */
  private val uuidAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "uid")

  /**
   * One String adapter serves type, url and timestamp.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("Document").append(')') }

  override fun fromJson(reader: JsonReader): Document {
    var uid: UUID? = null
    var type: String? = null
    var url: String? = null
    var timestamp: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once, while a repeated key simply overwrites the earlier
        // value.
        0 -> uid = uuidAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uid", "uid", reader)
        1 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        2 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
        3 -> timestamp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
            "timestamp", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the object leaves its local null, which throws missingProperty here.
    return Document(
        uid = uid ?: throw Util.missingProperty("uid", "uid", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        url = url ?: throw Util.missingProperty("url", "url", reader),
        timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Document?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uid")
    uuidAdapter.toJson(writer, value_.uid)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("timestamp")
    stringAdapter.toJson(writer, value_.timestamp)
    writer.endObject()
  }
}
