package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.R
import hk.edu.alrolio.adminplatform.ui.theme.ErrorRed
import hk.edu.alrolio.adminplatform.ui.theme.OceanBlueLight
import hk.edu.alrolio.adminplatform.ui.theme.SurfaceGlass
import hk.edu.alrolio.adminplatform.ui.theme.TealAccent
import hk.edu.alrolio.adminplatform.ui.theme.TextPrimary
import hk.edu.alrolio.adminplatform.ui.theme.TextSecondary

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

/** The text for the current language: every screen shows its words in English or Chinese. */
internal fun tr(language: Language, en: String, zh: String): String = if (language == Language.EN) en else zh

internal val AppAccent: Color = TealAccent
internal val AppTextPrimary: Color = TextPrimary
internal val AppTextSecondary: Color = TextSecondary
internal val AppSurfaceSecondary: Color = OceanBlueLight

/**
 * The top bar of every screen: back (when given), the title, the screen's own actions, the language
 * switch and an overflow menu of [overflow] actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    language: Language,
    onLanguageChange: (Language) -> Unit,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    overflow: List<AppOverflowAction> = emptyList(),
    showLanguageToggle: Boolean = true,
) {
    var menuOpen by remember { mutableStateOf(false) }
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    IconToolTip(tr(language, "Back", "返回"), Icons.AutoMirrored.Filled.ArrowBack, tr(language, "Back", "返回"))
                }
            }
        },
        actions = {
            actions()
            if (showLanguageToggle) {
                TextButton(onClick = { onLanguageChange(if (language == Language.EN) Language.ZH else Language.EN) }) {
                    Text(if (language == Language.EN) "中文" else "English")
                }
            }
            if (overflow.isNotEmpty()) {
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        IconToolTip(tr(language, "More", "更多"), Icons.Default.MoreVert, tr(language, "More", "更多"))
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        overflow.forEach { action ->
                            DropdownMenuItem(
                                text = { Text(action.label, color = if (action.destructive) ErrorRed else AppTextPrimary) },
                                onClick = {
                                    menuOpen = false
                                    action.onClick()
                                },
                            )
                        }
                    }
                }
            }
        },
    )
}

/** An icon that names itself in a tooltip on long press. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconToolTip(label: String, icon: ImageVector, contentDescription: String) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        Icon(icon, contentDescription = contentDescription)
    }
}

/** The white card that lists and forms put their rows in. */
@Composable
fun CardPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = SurfaceGlass),
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

@Composable
fun ErrorText(message: String, modifier: Modifier = Modifier) {
    Text(message, modifier = modifier, color = ErrorRed, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun FullScreenLoading(modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = AppAccent)
    }
}
