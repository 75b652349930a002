/*
 * Wraps viewModel.stopWebcam as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class StopWebcamAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.stopWebcam()
}
