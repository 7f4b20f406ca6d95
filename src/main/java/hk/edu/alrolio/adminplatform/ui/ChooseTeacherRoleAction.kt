/*
 * Adapts the view model's teacher role choice into a no-argument UI callback.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

internal class ChooseTeacherRoleAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.chooseTeacherRole()
}
