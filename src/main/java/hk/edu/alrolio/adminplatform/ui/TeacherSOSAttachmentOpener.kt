package hk.edu.alrolio.adminplatform.ui

import android.content.Context

/**
 * Holds the Context so the opener can be passed around as a plain function of the URL.
 */
internal class TeacherSOSAttachmentOpener(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(url: String) {
        openTeacherSOSAttachment(context, url)
    }
}
