package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import hk.edu.alrolio.adminplatform.AppViewModel

/** Placeholder until the teacher screens land: shows the flow's name. */
@Composable
fun TeacherRoot(viewModel: AppViewModel) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(viewModel.flow.name) }
}
