/*
 * Adapts the view model's student role choice into a no-argument UI callback.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

internal class ChooseStudentRoleAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.chooseStudentRole()
}
