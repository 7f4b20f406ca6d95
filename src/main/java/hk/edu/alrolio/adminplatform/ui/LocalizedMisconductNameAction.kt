package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow

/**
 * Returns the view model's name for the row as is, without caching here.
 */
private class LocalizedMisconductNameAction(private val viewModel: AppViewModel) : (TeacherMisconductMapRow) -> String {
    override fun invoke(value: TeacherMisconductMapRow): String {
        return viewModel.localizedMisconductName(value)
    }
}
