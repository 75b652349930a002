/*
 * Forwards a scanned QR pairing payload to viewModel.onQrPayloadScanned as a one-argument function
 * value.
 */
package com.velnovio.android.ui.pairing

import com.velnovio.android.domain.model.QrPairingPayload

internal class ScanResultHandler(
    private val viewModel: PairingViewModel,
) : (QrPairingPayload) -> Unit {
    override fun invoke(payload: QrPairingPayload) = viewModel.onQrPayloadScanned(payload)
}
