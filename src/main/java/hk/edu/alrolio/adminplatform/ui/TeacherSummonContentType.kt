package hk.edu.alrolio.adminplatform.ui

/**
 * Returns contentType(items[index]); an out-of-range index throws IndexOutOfBoundsException.
 */
private class TeacherSummonContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
