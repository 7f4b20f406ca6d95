package hk.edu.alrolio.adminplatform.ui

import android.view.ContextThemeWrapper
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Wraps chooseDate as a no-argument action bound to this context and date state.
 */
private class ChooseDateAction(
    private val pickerContext: ContextThemeWrapper,
    private val date: MutableState<LocalDate>,
) : () -> Unit {
    override fun invoke() {
        chooseDate(pickerContext, date)
    }
}
