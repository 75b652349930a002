/*
 * Calls viewModel.stopScreenShare, the same call that StopScreenShareAction makes.
 */
package com.velnovio.android.ui.pairing

internal class StopScreenShareSecondaryAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.stopScreenShare()
}
