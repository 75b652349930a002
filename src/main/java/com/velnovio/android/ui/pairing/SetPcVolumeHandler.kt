package com.velnovio.android.ui.pairing

internal class SetPcVolumeHandler(
    private val viewModel: PairingViewModel,
) : (Float) -> Unit {
    /**
     * Passes volumePercent unchanged; no clamping to a range happens here.
     */
    override fun invoke(volumePercent: Float) = viewModel.setPcVolume(volumePercent)
}
