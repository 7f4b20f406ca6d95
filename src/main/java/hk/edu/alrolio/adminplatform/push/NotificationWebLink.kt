/*
 * A span over the parsed text: start inclusive, end exclusive, URL normalised.
 */
package hk.edu.alrolio.adminplatform.push

data class NotificationWebLink(
    val start: Int,
    val end: Int,
    val url: String,
)
