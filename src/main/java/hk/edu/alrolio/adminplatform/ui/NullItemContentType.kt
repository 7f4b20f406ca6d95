/*
 * Content-type function that ignores its item and always returns null.
 */
package hk.edu.alrolio.adminplatform.ui

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
