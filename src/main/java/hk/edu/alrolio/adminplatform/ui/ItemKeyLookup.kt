package hk.edu.alrolio.adminplatform.ui

/**
 * Turns a per-item key function into an index-based one. An out-of-range index throws.
 * Maps a LazyVerticalGrid item index to its key by applying [key] to `[items]`.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and Compose requires keys unique within the grid.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
