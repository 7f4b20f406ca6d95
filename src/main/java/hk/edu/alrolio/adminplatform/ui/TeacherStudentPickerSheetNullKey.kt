package hk.edu.alrolio.adminplatform.ui

/**
 * Maps every item, including null, to null. It never throws.
 */
object TeacherStudentPickerSheetNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
