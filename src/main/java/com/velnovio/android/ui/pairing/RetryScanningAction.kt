package com.velnovio.android.ui.pairing

private class RetryScanningAction(
    private val viewModel: PairingViewModel,
) : () -> Unit {
    /**
     * Every invocation calls retryScanning directly, with no debouncing in this class.
     */
    override fun invoke() = viewModel.retryScanning()
}
