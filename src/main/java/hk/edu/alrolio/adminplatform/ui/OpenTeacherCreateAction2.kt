/*
 * Wraps viewModel.openTeacherCreate as a () -> Unit callback, visible only within this file.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

private class OpenTeacherCreateAction2(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openTeacherCreate()
    }
}
