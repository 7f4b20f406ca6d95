package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.R

/**
 * The app's root screen, picked by the view model's flow. Only the loading and role-choice screens
 * are drawn here; every other flow shows its name until its screen is joined.
 */
@Composable
fun AppRoot(viewModel: AppViewModel) {
    val en = viewModel.language == Language.EN
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            when (viewModel.flow) {
                AppFlow.LOADING -> CircularProgressIndicator()
                AppFlow.ROLE_SELECTION -> {
                    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                    Button(onClick = viewModel::chooseParentRole, modifier = Modifier.fillMaxWidth()) {
                        Text(if (en) "Parent" else "家長")
                    }
                    Button(onClick = viewModel::chooseStudentRole, modifier = Modifier.fillMaxWidth()) {
                        Text(if (en) "Student" else "學生")
                    }
                    Button(onClick = viewModel::chooseTeacherRole, modifier = Modifier.fillMaxWidth()) {
                        Text(if (en) "Teacher" else "教師")
                    }
                    val other = if (en) Language.ZH else Language.EN
                    TextButton(onClick = { viewModel.updateLanguage(other) }) {
                        Text(other.displayName.ifBlank { other.name })
                    }
                }
                else -> Text(viewModel.flow.name)
            }
        }
    }
}
