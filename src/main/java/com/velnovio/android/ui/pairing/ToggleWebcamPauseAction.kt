/*
 * Wraps viewModel.toggleWebcamPause as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class ToggleWebcamPauseAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleWebcamPause()
}
