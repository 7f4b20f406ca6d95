package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Exposes openTeacherCreate as a no-argument callback for the UI.
 */
internal class OpenTeacherCreateAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openTeacherCreate()
}
