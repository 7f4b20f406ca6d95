/*
 * Copies the PDF on the IO dispatcher and reports a failure as a localized message in errorState
 * instead of throwing. Cancellation is rethrown so the calling coroutine still stops, and
 * errorState is only written on failure.
 */
package hk.edu.alrolio.adminplatform.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveTimetablePdf(
    context: Context,
    uri: Uri,
    strings: TimetableText,
    file: File,
    errorState: MutableState<String?>
) {
    try {
        withContext(Dispatchers.IO) {
            copyTimetablePdf(context, uri, strings, file)
        }
    } catch (error: Exception) {
        if (error is CancellationException) {
            throw error
        }
        errorState.value = strings.text("Unable to save PDF. Please try again.", "未能儲存 PDF，請再試。")
    }
}
