/*
 * Wraps viewModel.previousPc as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class PreviousPcAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.previousPc()
}
