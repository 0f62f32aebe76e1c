package com.dranebex.ui.utils.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Which of the chat input's permissions the app has and declares. */
internal object KusPermission {
    fun isCameraPermissionAvailable(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** Whether the app's manifest asks for the camera at all. */
    fun isCameraPermissionDeclared(context: Context): Boolean = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(Manifest.permission.CAMERA) == true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Reading picked files; from Android 13 the document picker grants each file by itself. */
    fun isStoragePermissionAvailable(context: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}
