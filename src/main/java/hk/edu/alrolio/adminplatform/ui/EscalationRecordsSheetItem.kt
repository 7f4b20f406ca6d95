/*
 * Renders the conduct record at position idx of items as a card.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.ConductRecord

@Composable
fun EscalationRecordsSheetItem(
    scope: LazyItemScope,
    idx: Int,
    items: List<ConductRecord>,
    language: Language
) {
    // An idx outside items throws before the card is built.
    ConductRecordCard(language, items[idx])
}
