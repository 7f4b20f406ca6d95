package hk.edu.alrolio.adminplatform.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import hk.edu.alrolio.adminplatform.AppConfig
import java.net.URI

// Box content of an attendance photo card: the photo, the two caption lines, the status badge and the
// clash or pending overlays.
@Composable
private fun BoxWithConstraintsScope.AttendancePhotoCardContent(
    text: AttendanceText,
    student: AttendanceStudent,
    cardHeight: Dp,
    status: String,
    badgeColor: Color,
    state: TeacherAttendanceState,
    onClick: () -> Unit,
    context: Context
) {
    val englishNameOnly = text.english
    val showEnglish = englishNameOnly || student.chineseName.isEmpty()
    // The 120dp split between wide and narrow cards reads maxWidth from the enclosing
    // BoxWithConstraints.
    val wideCard = maxWidth >= 120.dp
    // The base size is the name line's height in dp: 30 for wide English cards, 28 for narrow
    // ones, 16 for Chinese. Adding 18 makes room for the class line and padding, so a wide English
    // caption is 48.
    val captionBaseSize = if (showEnglish) if (wideCard) 30 else 28 else 16
    val captionFont = captionBaseSize + 18
    val fontScale = LocalDensity.current.fontScale
    // Both heights scale with the user's font scale so enlarged text still fits. At a scale of
    // 1.3, a 48 caption becomes 62.4dp.
    val nameLineHeight = (captionBaseSize * fontScale).dp
    val captionHeight = (captionFont * fontScale).dp
    // If the caption is taller than the card, the photo gets zero height rather than a negative
    // one.
    val photoHeight = (cardHeight - captionHeight).coerceAtLeast(0.dp)
    val portraitFill = attendancePortraitFills(photoHeight, maxWidth)
    // Only photo paths that stay on the platform origin are loaded, so the bearer token is never sent elsewhere.
    val photoUrl = remember(student.photo) {
        val origin = URI(AppConfig.serverUrl("https://admin.school.example/"))
        // An empty path, or one that fails to resolve, yields a null URL, so no request carries
        // the token. Relative paths resolve against the origin. Absolute URLs to any other scheme,
        // host or port are dropped.
        student.photo.takeIf(String::isNotEmpty)
            ?.let { runCatching { origin.resolve(it) }.getOrNull() }
            ?.takeIf { it.scheme == origin.scheme && it.host == origin.host && it.port == origin.port }
            ?.toString()
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The memory cache key includes the token's hash, so bitmaps loaded under one token are
        // not reused under another. The disk cache is off, so authorised photos are not written to
        // storage.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(context)
                .data(photoUrl)
                .addHeader("Authorization", "Bearer ${state.token}")
                .memoryCacheKey("attendance:${state.token.hashCode()}:$photoUrl")
                .diskCachePolicy(CachePolicy.DISABLED)
                .build(),
            contentDescription = student.englishName,
            modifier = Modifier
                .fillMaxWidth()
                .height(photoHeight)
                .testTag("attendance-photo-${student.id}"),
            contentScale = if (portraitFill) ContentScale.Crop else ContentScale.Fit,
            alignment = Alignment.TopCenter,
            loading = {
                Icon(
                    Icons.Rounded.AccountCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(12.dp)
                        .size(52.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            error = {
                Icon(
                    Icons.Rounded.BrokenImage,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(12.dp)
                        .size(52.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(captionHeight)
                .testTag("attendance-caption-${student.id}")
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 4.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // English names may wrap to two lines at a smaller size. Chinese names stay on one
            // line.
            Text(
                text = if (showEnglish) student.englishName else student.chineseName,
                modifier = Modifier
                    .height(nameLineHeight)
                    .testTag("attendance-name-${student.id}"),
                fontSize = if (showEnglish && !wideCard) 11.sp else 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = when {
                    showEnglish && wideCard -> 14.sp
                    showEnglish -> 12.sp
                    else -> 16.sp
                },
                maxLines = if (showEnglish) 2 else 1,
                overflow = TextOverflow.Ellipsis
            )
            // A missing class number shows as a dash after the class code.
            Text(
                text = "${student.classCode}-${student.classNumber ?: "—"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                maxLines = 1,
                lineHeight = 11.sp
            )
        }
    }
    // "X" is displayed as "A" in English. Any status other than P, E, X or L shows a minus.
    Text(
        when (status) {
            "P" -> "✓"
            "E" -> text.t("E", "免")
            "X" -> text.t("A", "缺")
            "L" -> text.t("L", "遲")
            else -> "−"
        },
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(3.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(badgeColor)
            .padding(horizontal = 5.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
    // The clash button and the pending spinner share the top-start corner. A clashing student
    // never gets the spinner, even outside ECA mode, where this button is hidden.
    if (state.isECA && student.hasClash) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(3.dp)
                .size(32.dp)
        ) {
            Icon(
                Icons.Rounded.WarningAmber,
                contentDescription = text.t("Schedule clash", "課程重疊"),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
    // Non-clash students with a pending change get a small overlay in the top-start corner.
    if (student.id in state.pending && !student.hasClash) {
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(3.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(4.dp)
                    .size(14.dp),
                strokeWidth = 2.dp
            )
        }
    }
}
