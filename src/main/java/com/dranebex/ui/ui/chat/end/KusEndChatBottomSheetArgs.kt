/*
 * Carries the single required conversationId argument of the end-chat sheet. It converts that
 * argument to and from a Bundle or a SavedStateHandle under the key "conversationId". Each reader
 * first checks that the key exists and then that its value is not null, and throws
 * IllegalArgumentException in either case. A built instance therefore always holds a non-null id.
 */
package com.dranebex.ui.ui.chat.end

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

internal data class KusEndChatBottomSheetArgs(
    val conversationId: String
) : NavArgs {

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("conversationId", this.conversationId)
        return result
    }

    fun toBundle(): Bundle {
        val result = Bundle()
        // Writes the same key the readers expect, so toBundle followed by fromBundle gives an
        // equal instance.
        result.putString("conversationId", this.conversationId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): KusEndChatBottomSheetArgs {
            // A missing key and a key stored with a null value are reported as separate errors.
            if (!savedStateHandle.contains("conversationId")) {
                throw IllegalArgumentException("Required argument \"conversationId\" is missing and does not have an android:defaultValue")
            } else {
                val chatSessionId: String? = savedStateHandle.get("conversationId")
                if (chatSessionId == null) {
                    throw IllegalArgumentException("Argument \"conversationId\" is marked as non-null but was passed a null value")
                } else {
                    return KusEndChatBottomSheetArgs(chatSessionId)
                }
            }
        }

        @JvmStatic
        fun fromBundle(bundle: Bundle): KusEndChatBottomSheetArgs {
            // Sets this class's own class loader on the bundle before any value is read.
            bundle.setClassLoader(KusEndChatBottomSheetArgs::class.java.classLoader)
            // The if expression yields the args, because both throwing branches have type Nothing.
            return if (!bundle.containsKey("conversationId")) {
                throw IllegalArgumentException("Required argument \"conversationId\" is missing and does not have an android:defaultValue")
            } else {
                val chatSessionId: String? = bundle.getString("conversationId")
                if (chatSessionId == null) {
                    throw IllegalArgumentException("Argument \"conversationId\" is marked as non-null but was passed a null value.")
                } else {
                    KusEndChatBottomSheetArgs(chatSessionId)
                }
            }
        }
    }
}
