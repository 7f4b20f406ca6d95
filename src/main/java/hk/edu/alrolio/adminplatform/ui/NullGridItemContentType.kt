package hk.edu.alrolio.adminplatform.ui

/**
 * Returns null for any item, including null, without reading its value.
 * Maps every item, null included, to a null content type.
 * Default per-item lambda for the attendance grid; returns null for every item.
 */
object NullGridItemContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
