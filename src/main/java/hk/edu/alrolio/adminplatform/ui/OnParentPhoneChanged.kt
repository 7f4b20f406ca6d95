package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Phone text is forwarded on each change, without normalising digits here.
 */
private class OnParentPhoneChanged(private val viewModel: AppViewModel) : (String) -> Unit {
  override fun invoke(value: String) = viewModel.onParentPhoneChanged(value)
}
