/*
 * Carries the one required navigation argument, a KusMLLChild stored under the key "mll_child", to
 * and from a Bundle or a SavedStateHandle. Writing checks at runtime whether KusMLLChild is
 * Parcelable or Serializable and stores it by that route, and reading accepts either and casts
 * back. Both read paths throw IllegalArgumentException when the key is missing or holds null, and
 * every path throws UnsupportedOperationException when the type is neither. navArgs() in the
 * bottom sheet builds this object from the fragment's arguments.
 */
package com.dranebex.ui.ui.chat.mll

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.dranebex.core.models.chat.KusMLLChild
import java.io.Serializable

public data class KusMLLBottomSheetArgs(
  public val mllChild: KusMLLChild,
) : NavArgs {
  /**
   * The casts below only run after the isAssignableFrom test for the same interface passes, so the
   * cast warning is silenced.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is tested first, so a type that implements both interfaces is stored as a
    // Parcelable.
    if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
      result.putParcelable("mll_child", this.mllChild as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
      result.putSerializable("mll_child", this.mllChild as Serializable)
    } else {
      throw UnsupportedOperationException(KusMLLChild::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    // This uses the same key and the same order of checks as toBundle, so fromSavedStateHandle
    // reads it back the same way.
    if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
      result.set("mll_child", this.mllChild as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
      result.set("mll_child", this.mllChild as Serializable)
    } else {
      throw UnsupportedOperationException(KusMLLChild::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): KusMLLBottomSheetArgs {
      // Setting the class loader lets the bundle unparcel KusMLLChild, which the framework's
      // default loader may not resolve.
      bundle.classLoader = KusMLLBottomSheetArgs::class.java.classLoader
      val __mllChild : KusMLLChild?
      if (bundle.containsKey("mll_child")) {
        if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java) ||
            Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
          // If the key holds a value of some other type, this cast throws ClassCastException
          // instead of returning null.
          __mllChild = bundle.get("mll_child") as KusMLLChild?
        } else {
          throw UnsupportedOperationException(KusMLLChild::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but set to null is rejected here, separately from a missing key.
        if (__mllChild == null) {
          throw IllegalArgumentException("Argument \"mll_child\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"mll_child\" is missing and does not have an android:defaultValue")
      }
      return KusMLLBottomSheetArgs(__mllChild)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): KusMLLBottomSheetArgs {
      val __mllChild : KusMLLChild?
      if (savedStateHandle.contains("mll_child")) {
        if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java) ||
            Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
          __mllChild = savedStateHandle["mll_child"]
        } else {
          throw UnsupportedOperationException(KusMLLChild::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__mllChild == null) {
          throw IllegalArgumentException("Argument \"mll_child\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"mll_child\" is missing and does not have an android:defaultValue")
      }
      return KusMLLBottomSheetArgs(__mllChild)
    }
  }
}
