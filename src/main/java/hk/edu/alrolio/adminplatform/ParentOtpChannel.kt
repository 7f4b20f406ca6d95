/*
 * Delivery channels for parent codes, each carrying its API string.
 */
package hk.edu.alrolio.adminplatform

enum class ParentOtpChannel(val apiValue: String) {
    EMAIL("email"),
    WHATSAPP("whatsapp")
}
