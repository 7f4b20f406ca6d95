/*
 * Maps an index to its entry's content type; an out-of-range index throws.
 */
package hk.edu.alrolio.adminplatform.ui

internal class ItemContentTypeAtOther(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
