package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import hk.edu.alrolio.adminplatform.AppViewModel

// Temporary: stands for the root helper's three shared contents until branch root is merged
// (then this file is deleted).

@Composable
fun SchoolCalendarContent(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { Text(tr(viewModel.language, "School calendar", "校曆")) }
}

@Composable
fun AppNotificationsContent(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { Text(tr(viewModel.language, "Messages", "訊息")) }
}

@Composable
fun AssignmentBoardContent(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { Text(tr(viewModel.language, "Assignment board", "功課板")) }
}
