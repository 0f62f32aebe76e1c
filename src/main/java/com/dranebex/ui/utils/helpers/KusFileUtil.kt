package com.dranebex.ui.utils.helpers

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.dranebex.core.exception.KusFileNotSupportedException
import com.dranebex.core.exception.KusFileTooLargeException
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.ui.chat.input.MAX_ATTACHMENT_SIZE
import java.io.File

/** Files the customer attaches: their details, a copy to upload, and photo files for the camera. */
internal object KusFileUtil {
    private val supportedTypes = listOf("image/", "video/", "audio/", "text/", "application/pdf", "application/msword",
        "application/vnd.openxmlformats", "application/vnd.ms-excel", "application/zip")

    /** The picked file's details, with a copy in the cache to upload; null when it cannot be read. */
    fun getThumbnailFileDetails(context: Context, uri: Uri): KusThumbnailFile? {
        val resolver = context.contentResolver
        var name: String? = null
        var size: Long? = null
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0)
                size = if (cursor.isNull(1)) null else cursor.getLong(1)
            }
        }
        val fileName = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: return null
        val mimeType = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: throw KusFileNotSupportedException("Unknown type of $fileName")
        if (supportedTypes.none { mimeType.startsWith(it) }) throw KusFileNotSupportedException("$mimeType is not supported")
        if ((size ?: 0) > MAX_ATTACHMENT_SIZE) throw KusFileTooLargeException("$fileName is too large")
        val copy = File(File(context.cacheDir, "kus_attachments").apply { mkdirs() }, System.nanoTime().toString() + "_" + fileName)
        (resolver.openInputStream(uri) ?: return null).use { input -> copy.outputStream().use { input.copyTo(it) } }
        if (copy.length() > MAX_ATTACHMENT_SIZE) throw KusFileTooLargeException("$fileName is too large")
        return if (mimeType.startsWith("image/")) KusThumbnailFile.Image(uri, copy, fileName, mimeType, copy.length())
        else KusThumbnailFile.Document(uri, copy, fileName, mimeType, copy.length())
    }

    fun createImageFile(context: Context): File =
        File.createTempFile("kus_photo_", ".jpg", File(context.cacheDir, "kus_attachments").apply { mkdirs() })

    fun getUriFromFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".kusfileprovider", file)
}
