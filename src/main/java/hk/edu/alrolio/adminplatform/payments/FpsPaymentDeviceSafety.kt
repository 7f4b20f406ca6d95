/*
 * A stateless check that runs afresh on every call; nothing is cached.
 */
package hk.edu.alrolio.adminplatform.payments

import android.os.Build
import java.io.File

/**
 * Whether the device looks rooted: a build signed with test keys, or an su binary in one of its
 * usual places. On such a device the app asks for no FPS app-to-app payment.
 */
object FpsPaymentDeviceSafety {
    /**
     * The list includes the Superuser.apk path as well as su binaries; any one that exists counts.
     */
    private val suPaths = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/app/Superuser.apk",
    )

    /**
     * Build.TAGS can be null, and orEmpty keeps the contains check from throwing.
     */
    fun isCompromised(): Boolean =
        Build.TAGS.orEmpty().contains("test-keys") || suPaths.any { File(it).exists() }
}
