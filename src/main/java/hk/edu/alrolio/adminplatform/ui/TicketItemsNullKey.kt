package hk.edu.alrolio.adminplatform.ui

private object TicketItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
