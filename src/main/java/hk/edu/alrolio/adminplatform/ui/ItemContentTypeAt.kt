/*
 * Adapts a per-item content-type function to an index-based lookup over items.
 */
package hk.edu.alrolio.adminplatform.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
