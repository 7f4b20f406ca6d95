package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.AppNotificationMessage

/**
 * The row's callback reports the message at this index to onMarkRead; an index outside items
 * throws.
 */
private class TeacherNotificationItem(
    private val items: List<AppNotificationMessage>,
    private val language: Language,
    private val onMarkRead: (AppNotificationMessage) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        AppNotificationRow(
            language,
            item,
            {
                onMarkRead(item)
            }
        )
    }
}
