/*
 * Draws entry i of the list as a card tap row with the english flag.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import hk.edu.alrolio.adminplatform.data.model.CardTapEvent

internal class CardTapItemContent(
    private val items: List<*>,
    private val english: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if the entry is not a CardTapEvent.
        val event = items[i] as CardTapEvent
        CardTapRow(event, english)
    }
}
