/*
 * Wraps viewModel.playPc as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class PlayPcAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.playPc()
}
