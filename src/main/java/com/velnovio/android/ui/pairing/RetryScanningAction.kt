/*
 * Wraps viewModel.retryScanning as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class RetryScanningAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retryScanning()
}
