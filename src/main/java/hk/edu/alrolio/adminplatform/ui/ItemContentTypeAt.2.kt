package hk.edu.alrolio.adminplatform.ui

/**
 * Maps a list position to its item's content type; may return null.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
