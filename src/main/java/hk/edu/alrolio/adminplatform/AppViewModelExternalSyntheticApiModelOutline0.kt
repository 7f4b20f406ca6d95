package hk.edu.alrolio.adminplatform

import android.app.NotificationChannel
import android.content.Context
import android.media.MediaRecorder

/**
 * Static wrappers around the NotificationChannel and MediaRecorder(context) constructors; the
 * no-argument overloads do nothing.
 */
object AppViewModelExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(s: String, sequence: CharSequence, i: Int): NotificationChannel = NotificationChannel(s, sequence, i)

    @JvmStatic
    fun m(context: Context): MediaRecorder = MediaRecorder(context)

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun `m$1`() {
    }
}
