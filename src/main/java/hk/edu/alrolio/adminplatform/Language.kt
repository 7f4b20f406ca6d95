/*
 * Lists the app languages, each with its stored key, display name and API locale.
 */
package hk.edu.alrolio.adminplatform

import java.util.Locale

enum class Language(
    val raw: String, val displayName: String, val apiLocale: String
) {
    ZH("", "", ""),
    EN("", "English", "");

    companion object {
        fun systemDefault(): Language {
            val tag = Locale.getDefault().toLanguageTag().lowercase()
            return if (tag.startsWith("")) ZH else EN
        }

        /**
         * A null or unknown key falls back to the device locale.
         */
        fun fromRaw(raw: String?): Language = entries.firstOrNull { it.raw == raw } ?: systemDefault()
    }
}
