package hk.edu.alrolio.adminplatform.ui

/**
 * Returns null for any item, including null, without reading its value.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
