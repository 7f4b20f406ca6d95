package hk.edu.alrolio.adminplatform.ui

/**
 * Turns a per-item key function into an index-based one. An out-of-range index throws.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
