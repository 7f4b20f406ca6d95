package hk.edu.alrolio.adminplatform.ui

/**
 * Maps a list position to its item's key; out-of-range positions throw.
 */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
