/*
 * Turns a notification body into display text with link spans in two passes: markdown links are
 * replaced by their labels, then bare web addresses are found in the resulting text. Both passes
 * check URLs through webUrl, and a bare match that overlaps a markdown label is skipped.
 */
package hk.edu.alrolio.adminplatform.push

import java.net.URI
import java.util.Locale

object NotificationContent {
    private val markdown = Regex(
        """\[([^\]\n]+)]\((https?://[^\s)]+)\)""",
        RegexOption.IGNORE_CASE,
    )
    private val pastedUrl = Regex(
        """(?:https?://|www\.)[^\s<>"'，。；！？、]+""",
        RegexOption.IGNORE_CASE,
    )

    fun parse(body: String): NotificationBodyContent {
        val links = mutableListOf<NotificationWebLink>()
        val text = StringBuilder()
        var cursor = 0
        markdown.findAll(body).forEach { match ->
            val safeUrl = webUrl(match.groupValues[2]) ?: return@forEach
            text.append(body.substring(cursor, match.range.first))
            val start = text.length
            text.append(match.groupValues[1])
            links += NotificationWebLink(start, text.length, safeUrl)
            cursor = match.range.last + 1
        }
        text.append(body.substring(cursor))

        val parsedText = text.toString()
        pastedUrl.findAll(parsedText).forEach { match ->
            var raw = match.value.trimEnd('.', ',', ';', ':', '!', '?')
            // Drop unbalanced closing brackets that belong to the surrounding text.
            listOf('(' to ')', '[' to ']', '{' to '}').forEach { (open, close) ->
                while (raw.endsWith(close) && raw.count { it == close } > raw.count { it == open }) {
                    raw = raw.dropLast(1)
                }
            }
            val end = match.range.first + raw.length
            if (links.any { (match.range.first < it.end && end > it.start) }) return@forEach
            val safeUrl = webUrl(raw) ?: return@forEach
            links += NotificationWebLink(match.range.first, end, safeUrl)
        }
        // Markdown links are collected first, so sorting puts all spans in text order.
        return NotificationBodyContent(parsedText, links.sortedBy { it.start })
    }

    private fun webUrl(value: String): String? {
        val candidate = if (value.startsWith("www.", ignoreCase = true)) "https://$value" else value
        val uri = runCatching { URI(candidate) }.getOrNull()
            ?.takeIf { it.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !it.host.isNullOrBlank() }
        return uri?.toASCIIString()
    }
}
