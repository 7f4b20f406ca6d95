package hk.edu.alrolio.adminplatform.ui

private object StudentItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
