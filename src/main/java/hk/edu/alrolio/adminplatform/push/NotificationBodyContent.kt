/*
 * Plain display text and the clickable link spans found in it.
 */
package hk.edu.alrolio.adminplatform.push

data class NotificationBodyContent(
    val text: String,
    val links: List<NotificationWebLink>,
)
