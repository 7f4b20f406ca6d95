package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Raw email text is forwarded per change, without format checks here.
 */
private class OnParentEmailChanged(private val viewModel: AppViewModel) : (String) -> Unit {
  override fun invoke(value: String) = viewModel.onParentEmailChanged(value)
}
