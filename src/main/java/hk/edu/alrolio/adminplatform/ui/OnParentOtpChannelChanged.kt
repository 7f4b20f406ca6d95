package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.ParentOtpChannel

/**
 * Forwards the chosen channel unchanged; no filtering or validation happens here.
 */
private class OnParentOtpChannelChanged(private val viewModel: AppViewModel) :
    (ParentOtpChannel) -> Unit {
  override fun invoke(channel: ParentOtpChannel) = viewModel.onParentOtpChannelChanged(channel)
}
