package com.velnovio.android.domain.usecase

import com.velnovio.android.domain.model.PairedDevice
import com.velnovio.android.domain.model.QrPairingPayload
import com.velnovio.android.domain.repository.PairingRepository
import javax.inject.Inject

/** Pairs with the host named by a scanned QR payload; throws PairingException on failure. */
class PairWithHostUseCase @Inject constructor(
    private val repository: PairingRepository,
) {
    suspend operator fun invoke(payload: QrPairingPayload): PairedDevice =
        repository.pairWithHost(payload)
}
