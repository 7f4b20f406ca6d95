package hk.edu.alrolio.adminplatform.ui

/**
 * Returns null for every item, so no student row gets its own key.
 */
private object DefaultStudentItemKey : (@ParameterName("item") Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
