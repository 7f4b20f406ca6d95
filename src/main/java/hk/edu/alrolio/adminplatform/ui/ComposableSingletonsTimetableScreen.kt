/*
 * Builds five fixed composable lambdas once, when the object is first used: an empty body, three
 * unlabeled icons and a full-width progress bar. The private setters leave the init block as the
 * only writer, so every caller shares the same lambda instances.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

object ComposableSingletonsTimetableScreen {
    lateinit var emptyContent: @Composable () -> Unit
        private set
    lateinit var refreshIcon: @Composable () -> Unit
        private set
    lateinit var shareIcon: @Composable () -> Unit
        private set
    lateinit var searchIcon: @Composable () -> Unit
        private set
    /**
     * The LazyItemScope receiver means this lambda fits only where lazy-list item content is
     * expected.
     */
    lateinit var loadingBar: @Composable LazyItemScope.() -> Unit
        private set

    init {
        emptyContent = {}
        // A null contentDescription gives accessibility services no label from the icon itself.
        refreshIcon = { Icon(Icons.Default.Refresh, contentDescription = null) }
        shareIcon = { Icon(Icons.Default.Share, contentDescription = null) }
        searchIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        // UI tests can find this bar by the "timetable-loading" tag.
        loadingBar = {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("timetable-loading"),
            )
        }
    }
}
