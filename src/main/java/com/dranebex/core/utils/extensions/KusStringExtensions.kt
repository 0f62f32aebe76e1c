/*
 * Decodes an unpadded Base64 string as UTF-8 text and parses it into a JSONObject.
 */
package com.dranebex.core.utils.extensions

import android.util.Base64

import org.json.JSONObject

fun String.jsonFromBase64EncodedJsonString(): JSONObject {
    val json = String(Base64.decode(this, Base64.NO_PADDING), Charsets.UTF_8)
    return JSONObject(json)
}
