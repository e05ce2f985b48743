/*
 * Reads and writes Respond as a JSON object whose documents key holds an array of Document. The
 * list is handled by an adapter that Moshi resolves for List<Document>, which in turn relies on
 * whatever Document adapter that Moshi supplies.
 */
package ch.melvelia.webcontainer.ui.scans

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RespondJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Respond>() {
  private val options: JsonReader.Options = JsonReader.Options.of("documents")

  /**
   * The parameterized type is needed because List<Document> loses its element type at runtime.
   */
  private val documentsAdapter: JsonAdapter<List<Document>> = moshi.adapter(Types.newParameterizedType(List::class.java, Document::class.java), emptySet(),
      "documents")

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Respond").append(')') }

  override fun fromJson(reader: JsonReader): Respond {
    var documents: List<Document>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A null documents value throws, while an empty array gives an empty list.
        0 -> documents = documentsAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("documents", "documents", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Without a documents key the parse fails instead of defaulting to an empty list.
    return Respond(
        documents = documents ?: throw Util.missingProperty("documents", "documents", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Respond?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("documents")
    documentsAdapter.toJson(writer, value_.documents)
    writer.endObject()
  }
}
