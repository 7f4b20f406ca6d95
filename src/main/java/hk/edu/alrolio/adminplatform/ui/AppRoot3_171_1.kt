package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The File is nullable; null is forwarded as-is to selectAssignmentBoardImage, not filtered out
 * here.
 */
private class AppRoot3_171_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "selectAssignmentBoardImage",
    "selectAssignmentBoardImage(Ljava/io/File;)V",
    0
), (File?) -> Unit {
    override fun invoke(p1: File?) {
        (this.receiver as AppViewModel).selectAssignmentBoardImage(p1)
    }
}
