/*
 * Callable with no arguments that forwards each invocation to viewModel.clearBanner().
 */
package com.selrario.app.ui.screens

import com.selrario.app.viewmodel.SelraRioViewModel

private class SettingsClearBannerAction(private val viewModel: SelraRioViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.clearBanner()
  }
}
