/*
 * Wraps viewModel.nextPc as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class NextPcAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.nextPc()
}
