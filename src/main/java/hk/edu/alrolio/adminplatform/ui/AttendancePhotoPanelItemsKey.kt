package hk.edu.alrolio.adminplatform.ui

// Default item key: grid items get no explicit key.
private object AttendancePhotoPanelItemsKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a key of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
