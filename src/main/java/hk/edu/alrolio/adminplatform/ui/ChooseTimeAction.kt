package hk.edu.alrolio.adminplatform.ui

import android.view.ContextThemeWrapper
import androidx.compose.runtime.MutableState
import java.time.LocalTime

/**
 * Wraps chooseTime as a no-argument action bound to this context and time state.
 */
private class ChooseTimeAction(
    private val pickerContext: ContextThemeWrapper,
    private val time: MutableState<LocalTime>,
) : () -> Unit {
    override fun invoke() {
        chooseTime(pickerContext, time)
    }
}
