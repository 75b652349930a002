package com.velnovio.android.domain.repository

import com.velnovio.android.domain.model.PairedDevice
import com.velnovio.android.domain.model.QrPairingPayload
import kotlinx.coroutines.flow.Flow

/** Pairs with hosts and lists the hosts this device is paired with. */
interface PairingRepository {
    suspend fun pairWithHost(payload: QrPairingPayload): PairedDevice

    fun observePairedDevices(): Flow<List<PairedDevice>>
}
