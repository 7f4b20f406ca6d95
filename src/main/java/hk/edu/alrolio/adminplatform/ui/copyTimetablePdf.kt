/*
 * Copies a local PDF into the user-chosen content URI and returns the byte count; a null output
 * stream raises a localized error.
 */
package hk.edu.alrolio.adminplatform.ui

import android.content.Context
import android.net.Uri
import java.io.File

internal fun copyTimetablePdf(context: Context, uri: Uri, strings: TimetableText, file: File): Long =
    context.contentResolver.openOutputStream(uri)?.use { output ->
        file.inputStream().use { input -> input.copyTo(output) }
    } ?: error(strings.text("Unable to open saved file.", "未能開啟儲存檔案。"))
