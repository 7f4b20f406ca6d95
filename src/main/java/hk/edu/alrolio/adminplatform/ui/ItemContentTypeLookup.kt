package hk.edu.alrolio.adminplatform.ui

/**
 * Index-based adapter for contentType that reads the items list on every call.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
