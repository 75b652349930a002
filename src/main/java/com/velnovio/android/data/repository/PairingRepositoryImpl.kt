package com.velnovio.android.data.repository

import com.velnovio.android.data.local.PairedDeviceDao
import com.velnovio.android.data.local.SecureTokenStore
import com.velnovio.android.data.remote.PairingRemoteDataSource
import com.velnovio.android.domain.model.PairedDevice
import com.velnovio.android.domain.model.QrPairingPayload
import com.velnovio.android.domain.repository.PairingRepository
import com.velnovio.android.util.DeviceIdentity
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import timber.log.Timber

class PairingRepositoryImpl @Inject constructor(
    private val remoteDataSource: PairingRemoteDataSource,
    private val pairedDeviceDao: PairedDeviceDao,
    private val secureTokenStore: SecureTokenStore,
    private val deviceIdentity: DeviceIdentity
) : PairingRepository {

    override suspend fun pairWithHost(payload: QrPairingPayload): PairedDevice {
        // If this call throws, nothing is stored locally.
        val response = remoteDataSource.pair(
            ip = payload.ip,
            port = payload.port,
            pairingToken = payload.pairing_token,
            androidDeviceId = deviceIdentity.getDeviceId(),
            androidDeviceName = deviceIdentity.getDeviceName()
        )

        // The address comes from the scanned payload, not the response, and pairedAt uses this
        // device's clock.
        val device = PairedDevice(
            id = response.device_id,
            deviceName = response.host_device_name,
            ipAddress = payload.ip,
            port = payload.port,
            authToken = response.auth_token,
            pairedAt = System.currentTimeMillis()
        )

        // Saving the token before the row matters because observers drop rows that lack a token,
        // so an earlier upsert could briefly hide the new device.
        secureTokenStore.save(device.id, device.authToken)
        pairedDeviceDao.upsert(device.toEntity())
        return device
    }

    override fun observePairedDevices(): Flow<List<PairedDevice>> {
        // Tokens are re-read on every DAO emission, so a deleted token hides its device on the
        // next emission.
        return pairedDeviceDao.observeAll().map { entities ->
            entities.mapNotNull { entity ->
                val token = secureTokenStore.load(entity.id)
                if (token == null) {
                    // A device row without a matching token can't authenticate, so it is
                    // logged and left out of the list.
                    Timber.w("No stored token for paired device %s - excluding from list", entity.id)
                    null
                } else {
                    entity.toDomain(token)
                }
            }
        }
    }
}
