package hk.edu.alrolio.adminplatform.ui

/** Default content type for lazy items: none. */
object TeacherSOSTicketNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
