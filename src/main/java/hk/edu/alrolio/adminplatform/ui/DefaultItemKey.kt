/*
 * A private function object returning null for every input, including null.
 */
package hk.edu.alrolio.adminplatform.ui

private object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Nothing? allows null as the only possible result.
     */
    override fun invoke(it: Any?): Nothing? = null
}
