package hk.edu.alrolio.adminplatform.ui

/**
 * Index-based adapter for contentType that reads the items list on every call.
 * Maps a LazyVerticalGrid item index to its content type from `[items]` for
 * recomposition-reuse matching.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions; an out-of-range index
     * throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
