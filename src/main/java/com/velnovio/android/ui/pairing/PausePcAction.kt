/*
 * Wraps viewModel.pausePc as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class PausePcAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.pausePc()
}
