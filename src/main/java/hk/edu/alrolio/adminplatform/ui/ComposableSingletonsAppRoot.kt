/*
 * Holds fixed pieces of Compose UI as property values: full-width loading bars, bottom spacers,
 * icons, image-state slots, a slider thumb and a placeholder text. Callers pass them straight into
 * slot parameters of lists, text fields, async images and bars. Each val belongs to an object, so
 * its lambda is built once and the same instance is handed over on every recomposition. Nothing
 * here holds state; the only shared input is the AppAccent colour.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope

/**
 * Shared, capture-free composable lambdas used by the screens in AppRoot. (Not named
 * ComposableSingletons$AppRootKt: the Compose compiler makes a class of that name for AppRoot.kt.)
 */
object ComposableSingletonsAppRoot {
  /**
   * Renders hint text only; it fits a placeholder slot and never supplies an actual value to the
   * field.
   */
  internal val parentEmailPlaceholder: @Composable () -> Unit = { Text(text = "parent@example.com") }

  /**
   * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item;
   * with no progress value the bar is indeterminate.
   */
  internal val ecaLoadingItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val notificationsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * Adds 84.dp of blank scroll space as a list item, so the list can scroll past its last real
   * row.
   */
  internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(84.dp))
  }

  /**
   * Ignores the Loading state it is given; the Box fills the image bounds so the 20.dp spinner
   * with a 2.dp stroke sits centred in the space the picture will take.
   */
  internal val imageLoadingSpinner:
      @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      // Coloured with AppAccent rather than the theme default, matching the slider thumb and the
      // accent icon.
      CircularProgressIndicator(
          modifier = Modifier.size(20.dp),
          color = AppAccent,
          strokeWidth = 2.dp,
      )
    }
  }

  /**
   * SubcomposeAsyncImageContent draws the loaded painter with the parent image's content scale,
   * alignment and filters.
   */
  internal val studentPhotoContent:
      @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
    SubcomposeAsyncImageContent()
  }

  /**
   * A null contentDescription makes the icon decorative, so any label for accessibility must come
   * from the button or field around it.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null)
  }

  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * Same bar as ecaLoadingItem, kept as a separate instance.
   */
  internal val loadingItem2: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val spacerItem2: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(84.dp))
  }

  internal val assignmentImageContent:
      @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
    SubcomposeAsyncImageContent()
  }

  internal val searchIcon2: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  // Round accent-coloured slider thumb.
  @OptIn(ExperimentalMaterial3Api::class)
  internal val sliderThumb: @Composable (SliderState) -> Unit = {
    Box(modifier = Modifier.size(20.dp).background(AppAccent, CircleShape))
  }

  /**
   * Same success slot as studentPhotoContent and assignmentImageContent.
   */
  internal val imageContent:
      @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
    SubcomposeAsyncImageContent()
  }

  internal val loadingItem3: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = null)
  }

  internal val searchIcon3: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  internal val loadingItem4: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * The tint overrides the ambient content colour, so this icon stays accent-coloured whatever
   * surface it sits on.
   */
  internal val accentMoreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = null, tint = AppAccent)
  }

  /**
   * Draws nothing; it fills a required row slot with no content.
   */
  internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
}
