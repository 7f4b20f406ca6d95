package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Index-based span adapter that looks up the item and passes the caller's scope through unchanged.
 * An index outside items throws.
 * Maps a LazyVerticalGrid column [GridItemSpan] from `[items]`, forwarding
 * the grid's span scope to the caller-supplied span function.
 */
class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through so span can read values such as maxLineSpan; an out-of-range
     * index throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
