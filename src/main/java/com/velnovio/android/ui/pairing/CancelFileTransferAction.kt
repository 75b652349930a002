/*
 * Wraps viewModel.cancelFileTransfer as a reusable no-argument function value.
 */
package com.velnovio.android.ui.pairing

internal class CancelFileTransferAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelFileTransfer()
}
