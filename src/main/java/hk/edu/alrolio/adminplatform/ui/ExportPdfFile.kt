package hk.edu.alrolio.adminplatform.ui

import android.content.Context
import java.io.File
import java.util.UUID

private class ExportPdfFile(
    private val context: Context,
    private val bytes: ByteArray,
) {
    /**
     * The random UUID in the name keeps each export from overwriting an earlier file in the cache
     * directory.
     */
    suspend operator fun invoke(): File =
        File(context.cacheDir, "Timetable-${UUID.randomUUID()}.pdf").apply { writeBytes(bytes) }
}
