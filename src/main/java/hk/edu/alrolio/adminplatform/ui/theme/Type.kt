package hk.edu.alrolio.adminplatform.ui.theme

import androidx.compose.material3.Typography

/** Material's default type scale. */
val typography = Typography()
