package hk.edu.alrolio.adminplatform.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEvent

class TeacherSOSTicketEventItemContent(
    private val items: List<TeacherSOSTicketEvent>,
    private val language: Language,
    private val context: Context,
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        // Keyed on the context only, so the same opener is kept while the context is unchanged.
        val onAttachmentClick = remember(context) { TeacherSOSAttachmentOpener(context) }
        TeacherSOSTicketEventBubble(language, event, onAttachmentClick)
    }
}
