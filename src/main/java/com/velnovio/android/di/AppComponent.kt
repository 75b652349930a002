/*
 * Wires the app's object graph by hand as a chain of Providers. Each field wraps a factory call,
 * and single makes most of them build their object on the first get, so singletons are created
 * lazily in the order they are first needed. The four inject methods hand the relevant providers
 * to each service's members injector. viewModelFactory maps a ViewModel class name to its
 * provider. Because every consumer draws from the same fields, the services and the pairing view
 * model share one ConnectionRepository, one set of managers and one WebRtcManager.
 */
package com.velnovio.android.di

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnovio.android.data.local.SecureTokenStore
import com.velnovio.android.data.remote.PairingRemoteDataSource
import com.velnovio.android.data.remote.webrtc.WebRtcManager
import com.velnovio.android.data.repository.BatterySyncManager
import com.velnovio.android.data.repository.CallStateSyncManager
import com.velnovio.android.data.repository.ClipboardSyncManager
import com.velnovio.android.data.repository.ConnectionRepository
import com.velnovio.android.data.repository.FileTransferManager
import com.velnovio.android.data.repository.FindMyDeviceManager
import com.velnovio.android.data.repository.MediaSyncManager
import com.velnovio.android.data.repository.NotificationSyncManager
import com.velnovio.android.data.repository.PairingRepositoryImpl
import com.velnovio.android.data.repository.ScreenShareController
import com.velnovio.android.data.repository.SmsSyncManager
import com.velnovio.android.data.repository.WebcamStreamManager
import com.velnovio.android.domain.repository.PairingRepository
import com.velnovio.android.domain.usecase.PairWithHostUseCase_Factory
import com.velnovio.android.service.ConnectionService
import com.velnovio.android.service.ConnectionService_GeneratedInjector
import com.velnovio.android.service.ConnectionService_MembersInjector
import com.velnovio.android.service.NotificationSyncListenerService
import com.velnovio.android.service.NotificationSyncListenerService_GeneratedInjector
import com.velnovio.android.service.NotificationSyncListenerService_MembersInjector
import com.velnovio.android.service.RemoteControlAccessibilityService
import com.velnovio.android.service.RemoteControlAccessibilityService_GeneratedInjector
import com.velnovio.android.service.RemoteControlAccessibilityService_MembersInjector
import com.velnovio.android.service.ScreenCaptureService
import com.velnovio.android.service.ScreenCaptureService_GeneratedInjector
import com.velnovio.android.service.ScreenCaptureService_MembersInjector
import com.velnovio.android.ui.pairing.PairingViewModel_Factory
import com.velnovio.android.ui.pairing.PairingViewModel_HiltModules_BindsModule_Binds_LazyMapKey
import com.velnovio.android.util.DeviceIdentity_Factory
import com.velnovio.android.util.NetworkConnectivityObserver
import dagger.internal.Provider

/**
 * The singleton component that Hilt would have generated: it builds each @Singleton once, lets
 * the checked-in factories and members injectors create and inject, and serves the view models.
 */
class AppComponent(private val application: Application) :
    ConnectionService_GeneratedInjector,
    NotificationSyncListenerService_GeneratedInjector,
    RemoteControlAccessibilityService_GeneratedInjector,
    ScreenCaptureService_GeneratedInjector {

    /**
     * This is not wrapped in single, because it always returns the one Application.
     */
    private val context = Provider<Context> { application }
    private val json = single { NetworkModule.provideJson() }
    private val baseHttpClient = single { NetworkModule.provideOkHttpClient() }
    /**
     * Each factory takes the base client provider, and single caches what its get returns, so each
     * qualified client is built once, derived from the one base client.
     */
    private val webSocketHttpClient =
        single(NetworkModule_ProvideWebSocketHttpClientFactory.create(baseHttpClient)::get)
    private val pairingHttpClient =
        single(NetworkModule_ProvidePairingHttpClientFactory.create(baseHttpClient)::get)
    private val fileTransferHttpClient =
        single(NetworkModule_ProvideFileTransferHttpClientFactory.create(baseHttpClient)::get)
    private val database = single { DatabaseModule.provideDatabase(application) }
    /**
     * This is not wrapped in single, so each get goes back through the DAO factory, which reads
     * the single cached database.
     */
    private val pairedDeviceDao = DatabaseModule_ProvidePairedDeviceDaoFactory.create(database)
    private val secureTokenStore = single { SecureTokenStore(application) }
    /**
     * The DeviceIdentity factory is created and asked inside the lambda, so the identity is
     * obtained once, when the repository is first used.
     */
    private val pairingRepository: Provider<PairingRepository> = single {
        PairingRepositoryImpl(
            PairingRemoteDataSource(pairingHttpClient.get(), json.get()),
            pairedDeviceDao.get(),
            secureTokenStore.get(),
            DeviceIdentity_Factory.create(context).get(),
        )
    }
    /**
     * WebRtcManager shares one instance of the token store, the WebSocket client and the Json with
     * ConnectionRepository, which in turn receives this manager.
     */
    private val webRtcManager = single {
        WebRtcManager(application, secureTokenStore.get(), webSocketHttpClient.get(), json.get())
    }
    private val connectionRepository = single {
        // NetworkConnectivityObserver is constructed directly here, so only this repository holds
        // an instance of it.
        ConnectionRepository(
            application, pairedDeviceDao.get(), secureTokenStore.get(), webSocketHttpClient.get(),
            json.get(), NetworkConnectivityObserver(application), webRtcManager.get(),
        )
    }
    private val clipboardSyncManager = single { ClipboardSyncManager(application, connectionRepository.get(), json.get()) }
    private val fileTransferManager = single {
        FileTransferManager(application, pairedDeviceDao.get(), secureTokenStore.get(), fileTransferHttpClient.get())
    }
    private val notificationSyncManager = single { NotificationSyncManager(application, connectionRepository.get()) }
    private val batterySyncManager = single { BatterySyncManager(application, connectionRepository.get()) }
    private val findMyDeviceManager = single { FindMyDeviceManager(application, connectionRepository.get()) }
    private val mediaSyncManager = single { MediaSyncManager(application, connectionRepository.get()) }
    private val callStateSyncManager = single { CallStateSyncManager(application, connectionRepository.get()) }
    private val smsSyncManager = single { SmsSyncManager(application, connectionRepository.get()) }
    private val webcamStreamManager = single {
        WebcamStreamManager(application, connectionRepository.get(), pairedDeviceDao.get())
    }
    private val screenShareController = single { ScreenShareController() }

    /**
     * This is not wrapped in single, so each view-model request goes through the factory, while
     * the providers passed to it are the cached ones.
     */
    private val pairingViewModel = PairingViewModel_Factory.create(
        context, PairWithHostUseCase_Factory.create(pairingRepository), pairingRepository,
        connectionRepository, clipboardSyncManager, fileTransferManager, notificationSyncManager,
        mediaSyncManager, webcamStreamManager, screenShareController, smsSyncManager,
    )

    /** Creates the view models by their class name, as Hilt's view-model map does. */
    val viewModelFactory = object : ViewModelProvider.Factory {
        // Keys are fully qualified class names and are matched against modelClass.name in create.
        // Any other class makes create throw IllegalArgumentException.
        private val viewModels: Map<String, Provider<out ViewModel>> = mapOf(
            PairingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName to pairingViewModel,
        )

        // The cast is unchecked because the map holds Provider<out ViewModel>, so the matching
        // name is what ties a key to its type.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            viewModels[modelClass.name]?.get() as? T
                ?: throw IllegalArgumentException("Unknown view model ${modelClass.name}")
    }

    /**
     * ConnectionService receives the same cached providers the view model uses, so both act on one
     * ConnectionRepository and one set of managers.
     */
    override fun injectConnectionService(connectionService: ConnectionService) =
        ConnectionService_MembersInjector.create(
            connectionRepository, clipboardSyncManager, fileTransferManager, notificationSyncManager,
            batterySyncManager, findMyDeviceManager, mediaSyncManager, callStateSyncManager,
            smsSyncManager, webcamStreamManager, webRtcManager,
        ).injectMembers(connectionService)

    override fun injectNotificationSyncListenerService(
        notificationSyncListenerService: NotificationSyncListenerService,
    ) = NotificationSyncListenerService_MembersInjector.create(notificationSyncManager)
        .injectMembers(notificationSyncListenerService)

    override fun injectRemoteControlAccessibilityService(
        remoteControlAccessibilityService: RemoteControlAccessibilityService,
    ) = RemoteControlAccessibilityService_MembersInjector.create(connectionRepository, screenShareController)
        .injectMembers(remoteControlAccessibilityService)

    /**
     * ScreenCaptureService shares webRtcManager and screenShareController with ConnectionService
     * and with the accessibility service.
     */
    override fun injectScreenCaptureService(screenCaptureService: ScreenCaptureService) =
        ScreenCaptureService_MembersInjector.create(
            connectionRepository, webRtcManager, pairedDeviceDao, screenShareController,
        ).injectMembers(screenCaptureService)

    /** A provider that creates its value once, on first use. */
    private fun <T : Any> single(create: () -> T): Provider<T> {
        // lazy uses its synchronized mode by default, so concurrent first calls to get still run
        // create only once.
        val value by lazy(create)
        return Provider { value }
    }
}
