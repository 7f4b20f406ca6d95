/*
 * Two AppViewModel extensions fetch a parent's ECA overview and schedule from the repository, each
 * passing the caller's token and the view model's current language.raw.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.ParentEcaOverviewResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaScheduleResponse

internal suspend fun AppViewModel.loadParentEcaOverview(token: String): ParentEcaOverviewResponse {
    return repository.fetchParentEcaOverview(token, language.raw)
}

internal suspend fun AppViewModel.loadParentEcaSchedule(token: String): ParentEcaScheduleResponse {
    return repository.fetchParentEcaSchedule(token, language.raw)
}
