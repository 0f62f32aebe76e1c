/*
 * Converts KusPubnubAuth to and from a JSON object with the keys ttl, sharedKeyset and orgKeysets.
 * Field values are handed to three Moshi adapters, which are built once in the constructor from
 * the given Moshi instance. Reading collects each field into a nullable local and skips unknown
 * keys. The object is built only after the closing brace, so key order in the input does not
 * matter. A JSON null or a missing key for any of the three fields throws, and writing emits all
 * three keys in a fixed order.
 */
package com.dranebex.core.network.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusPubnubAuthJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusPubnubAuth>() {
    /**
     * The indexes 0, 1 and 2 of these names are the branch values in fromJson, so reordering the
     * names means reordering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ttl", "sharedKeyset",
        "orgKeysets")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "ttl")

    private val kusKeysetTokenAdapter: JsonAdapter<KusKeysetToken> =
        moshi.adapter(KusKeysetToken::class.java, emptySet(), "sharedKeyset")

    /**
     * The parameterized List type makes Moshi decode each array element with the keyset token
     * adapter.
     */
    private val listOfKusKeysetTokenAdapter: JsonAdapter<List<KusKeysetToken>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, KusKeysetToken::class.java),
            emptySet(), "orgKeysets")

    override fun fromJson(reader: JsonReader): KusPubnubAuth {
        var ttl: Double? = null
        var sharedKeyset: KusKeysetToken? = null
        var orgKeysets: List<KusKeysetToken>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matching option index, or -1 for a name not in options.
            when (reader.selectName(options)) {
                // A JSON null is rejected here at once rather than left as absent. If a key
                // repeats, the later value overwrites the earlier one.
                0 -> ttl = doubleAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("ttl", "ttl", reader)
                1 -> sharedKeyset = kusKeysetTokenAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("sharedKeyset", "sharedKeyset", reader)
                2 -> orgKeysets = listOfKusKeysetTokenAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("orgKeysets", "orgKeysets", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and its value are both skipped so the reader stays positioned on
                    // the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null, which throws missingProperty naming
        // that field.
        return KusPubnubAuth(
            ttl = ttl ?: throw Util.missingProperty("ttl", "ttl", reader),
            sharedKeyset = sharedKeyset ?: throw Util.missingProperty("sharedKeyset",
                "sharedKeyset", reader),
            orgKeysets = orgKeysets ?: throw Util.missingProperty("orgKeysets",
                "orgKeysets", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusPubnubAuth?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the read options.
        writer.beginObject()
        writer.name("ttl")
        doubleAdapter.toJson(writer, value.ttl)
        writer.name("sharedKeyset")
        kusKeysetTokenAdapter.toJson(writer, value.sharedKeyset)
        writer.name("orgKeysets")
        listOfKusKeysetTokenAdapter.toJson(writer, value.orgKeysets)
        writer.endObject()
    }

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("KusPubnubAuth").append(')') }
}
