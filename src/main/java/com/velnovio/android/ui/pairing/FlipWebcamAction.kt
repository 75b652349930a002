/*
 * Wraps viewModel.flipWebcam as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class FlipWebcamAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.flipWebcam()
}
