/*
 * Static entry points that build a notification channel or a context-bound media recorder, passing
 * every argument straight to the platform constructor.
 */
package hk.edu.alrolio.adminplatform

import android.app.NotificationChannel
import android.content.Context
import android.media.MediaRecorder

/**
 * Static wrappers around the NotificationChannel and MediaRecorder(context) constructors; the
 * no-argument m() and m$1() do nothing.
 */
object PlatformConstructors {
    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)

    @JvmStatic
    fun mediaRecorder(context: Context): MediaRecorder = MediaRecorder(context)

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun `m$1`() {
    }
}
