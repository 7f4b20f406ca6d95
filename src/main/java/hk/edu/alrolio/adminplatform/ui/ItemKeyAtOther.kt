/*
 * Maps an index to its entry's key, which here may be null.
 */
package hk.edu.alrolio.adminplatform.ui

internal class ItemKeyAtOther(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
