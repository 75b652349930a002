/*
 * Forwards a muted flag to viewModel.setPcMuted as a function value.
 */
package com.velnovio.android.ui.pairing

internal class SetPcMutedHandler(
    private val viewModel: PairingViewModel,
) : (Boolean) -> Unit {
    override fun invoke(muted: Boolean) = viewModel.setPcMuted(muted)
}
