package com.velnovio.android.ui.pairing

private class StopScreenShareAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    /**
     * Every invocation calls stopScreenShare directly, with no state check here.
     */
    override fun invoke() = viewModel.stopScreenShare()
}
