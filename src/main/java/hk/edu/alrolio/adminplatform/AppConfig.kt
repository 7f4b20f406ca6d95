/*
 * Picks the base URL for every server origin: one JVM system property overrides them all,
 * otherwise each caller's built-in URL is used, always cut to a single trailing slash.
 */
package hk.edu.alrolio.adminplatform

import android.content.Context

/**
 * The one run-time setting for the servers: the JVM system property ttcapp.server.url (for example
 * http://127.0.0.1:8123/) points every origin the app talks to (school API, timetable, attendance
 * portal, photo origin) at that one server. Unset or blank, each keeps its own built-in URL. Only
 * scheme, host and port matter: every caller puts its own paths after it.
 */
object AppConfig {
    /**
     * Key read with System.getProperty; a value of only spaces counts as unset, because serverUrl
     * trims it before ifEmpty.
     */
    const val SERVER_URL_PROPERTY = "ttcapp.server.url"

    /** The server set by ttcapp.server.url, else [builtIn]; read on each call, always ending in "/". */
    fun serverUrl(builtIn: String): String =
        System.getProperty(SERVER_URL_PROPERTY)?.trim().orEmpty().ifEmpty { builtIn }.trimEnd('/') + "/"

    /** The school API's base URL. */
    fun apiBaseUrl(context: Context): String = serverUrl(BuildConfig.SAFETY_CENTER_BASE_URL)
}
