package hk.edu.alrolio.adminplatform.ui

/**
 * Returns key(items[index]); an index outside items throws IndexOutOfBoundsException.
 */
private class TeacherSummonItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
