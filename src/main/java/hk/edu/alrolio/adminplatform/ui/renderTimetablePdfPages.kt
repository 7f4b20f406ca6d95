/*
 * Renders every page of a PDF file into a white-backed bitmap 2200 pixels wide and returns the
 * bitmaps in page order. The descriptor, renderer and each page are closed by use blocks. On any
 * failure the bitmaps already made are recycled and the exception is rethrown, so the caller
 * receives bitmaps only on success.
 */
package hk.edu.alrolio.adminplatform.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

fun renderTimetablePdfPages(file: File): List<Bitmap> {
    val pages = mutableListOf<Bitmap>()
    try {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                for (index in 0 until renderer.pageCount) {
                    renderer.openPage(index).use { page ->
                        val width = 2200
                        // Height keeps the page's aspect ratio: a 595×842 page gives 2200×842/595
                        // ≈ 3113.28, truncated to 3113.
                        val height = (width.toFloat() * page.height / page.width).toInt()
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(android.graphics.Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        pages.add(bitmap)
                    }
                }
            }
        }
        return pages
    } catch (error: Exception) {
        // Free the pages already rendered before passing the failure on
        pages.forEach(Bitmap::recycle)
        throw error
    }
}
