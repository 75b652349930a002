/*
 * Wraps viewModel.stopScreenShare as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class StopScreenShareAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.stopScreenShare()
}
