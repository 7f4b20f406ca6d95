package hk.edu.alrolio.adminplatform.ui

/**
 * Returns null for every item, so no summon row gets its own key.
 */
private object DefaultSummonItemKey : (@ParameterName("item") Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
