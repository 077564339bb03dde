/*
 * One-argument callable that passes the given Boolean straight to viewModel.setStereo on each
 * call.
 */
package com.selrario.app.ui.screens

import com.selrario.app.viewmodel.SelraRioViewModel

private class SettingsStereoSetter(private val viewModel: SelraRioViewModel) : Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
    viewModel.setStereo(value)
  }
}
