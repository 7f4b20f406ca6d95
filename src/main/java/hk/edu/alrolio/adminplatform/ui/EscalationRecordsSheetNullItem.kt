/*
 * A function object that ignores its argument and always returns null.
 */
package hk.edu.alrolio.adminplatform.ui

object EscalationRecordsSheetNullItem : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
