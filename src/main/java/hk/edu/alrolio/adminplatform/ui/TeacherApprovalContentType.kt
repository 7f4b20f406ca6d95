package hk.edu.alrolio.adminplatform.ui

// Default content type for lazy list items: none.
object TeacherApprovalContentType : (Any?) -> Void? {
    /**
     * Every item returns null, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
