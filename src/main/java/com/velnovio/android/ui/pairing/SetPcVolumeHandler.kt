package com.velnovio.android.ui.pairing

internal class SetPcVolumeHandler(
    private val viewModel: PairingViewModel,
) : (Float) -> Unit {
    /**
     * Passes volume unchanged; no clamping to a range happens here.
     */
    override fun invoke(volume: Float) = viewModel.setPcVolume(volume)
}
