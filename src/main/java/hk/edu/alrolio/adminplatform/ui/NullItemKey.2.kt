package hk.edu.alrolio.adminplatform.ui

/**
 * Maps every item, null included, to a null key.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
