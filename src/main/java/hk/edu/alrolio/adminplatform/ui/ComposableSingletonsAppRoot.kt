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
   * Each val here is created once with the object, so every caller receives the same lambda
   * instance. This text is a literal and not read from state, so it never changes on
   * recomposition.
   */
  internal val `lambda$-3866954`: @Composable () -> Unit = { Text(text = "parent@example.com") }

  /**
   * No progress value is given, so the bar is indeterminate and keeps animating while the item is
   * shown.
   */
  internal val `lambda$1775655489`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$1557368668`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * Fixed 84 dp blank list item.
   */
  internal val `lambda$-2107659070`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(84.dp))
  }

  /**
   * The Box fills the image slot, so the 20 dp spinner stays centred however large the image area
   * is.
   */
  internal val `lambda$1893439632`:
      @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(
          modifier = Modifier.size(20.dp),
          color = AppAccent,
          strokeWidth = 2.dp,
      )
    }
  }

  /**
   * Without calling SubcomposeAsyncImageContent here, the success slot would draw nothing. This
   * call renders the loaded image.
   */
  internal val `lambda$825095158`:
      @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
    SubcomposeAsyncImageContent()
  }

  /**
   * A null contentDescription hides the icon from accessibility services, so the surrounding
   * control must carry the label.
   */
  internal val `lambda$-1344594335`: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  internal val `lambda$455279002`: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null)
  }

  internal val `lambda$-1985340073`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$1686675406`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$1181988276`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(84.dp))
  }

  internal val `lambda$-1329326115`:
      @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
    SubcomposeAsyncImageContent()
  }

  internal val `lambda$916321601`: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  // Round accent-coloured slider thumb.
  @OptIn(ExperimentalMaterial3Api::class)
  internal val `lambda$-1126387355`: @Composable (SliderState) -> Unit = {
    Box(modifier = Modifier.size(20.dp).background(AppAccent, CircleShape))
  }

  internal val `lambda$-1200385981`:
      @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
    SubcomposeAsyncImageContent()
  }

  internal val `lambda$-1258084533`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$808373807`: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = null)
  }

  internal val `lambda$1463723054`: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  internal val `lambda$1601776652`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * The tint replaces the default content colour with AppAccent.
   */
  internal val `lambda$-227181387`: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = null, tint = AppAccent)
  }

  /**
   * Draws nothing.
   */
  internal val `lambda$38101040`: @Composable RowScope.() -> Unit = {}
}
