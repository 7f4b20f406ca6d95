package hk.edu.alrolio.adminplatform.ui

// Content type used when none is given: null for every item.
private object DefaultItemContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item reports the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
