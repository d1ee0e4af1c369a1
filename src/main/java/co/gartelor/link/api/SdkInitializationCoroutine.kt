/*
 * Checks a Config, builds storage and event providers, normalizes the config through
 * ConfigSynchronizer, and then swaps any running manager for a new session built by
 * SdkSessionFactory. The whole sequence runs inside lock, so overlapping initialize calls run one
 * at a time. A call whose normalized config compares equal to the current manager's config changes
 * nothing. Without device or partner identifiers, no manager is created; status and error
 * callbacks fire instead.
 */
package co.gartelor.link.api

import android.content.Context
import b.DeviceIdentifierCheck
import e.ConfigSynchronizer
import e.DataStoreHolder
import f.SdkSessionFactory
import kotlinx.coroutines.sync.withLock

/**
 * Core suspending logic for SDK initialization.
 */
internal suspend fun GartelorLink.initializeSdk(logger: GartelorLogger?, config: Config, context: Context) {
    lock.withLock {
        GartelorLink.logger = logger
        info(logger, "GartelorLink.Lifecycle", "Initialization started")

        // Only the first failing check is reported: a blank key hides any interval problem. An
        // interval of 4 is rejected, while 5 passes.
        var configError: String? = null

        // Validate config
        if (config.integrationKey.isBlank()) {
            configError = "integrationKey must not be empty"
        } else if (config.notificationsPollingIntervalSec < 5) {
            configError = "Polling interval must be greater than or equal to 5"
        }

        if (configError != null) {
            error(logger, "GartelorLink.Lifecycle", "Config validation failed: $configError")
            invokeOnError(
                GartelorLinkError.InvalidConfiguration("Invalid SDK configuration: $configError")
            )
            // Returning here, before any providers exist, leaves a previously running manager
            // untouched.
            return
        }

        val applicationContext = context.applicationContext

        // Create providers
        val dataStoreProvider = getOrCreateDataStoreProvider(applicationContext)
        val eventsProvider = getOrCreateEventsProvider(applicationContext)

        val storeHolder = DataStoreHolder(dataStoreProvider)
        val normalizedConfig = ConfigSynchronizer(applicationContext, storeHolder).sync(config)

        // The comparison uses the normalized config, so two raw configs that normalize alike count
        // as the same call.
        if (manager?.config == normalizedConfig) {
            debug(
                logger,
                "GartelorLink.Lifecycle",
                "initialize() called with same config - ignoring"
            )
            return
        }

        val existingManager = manager
        if (existingManager != null) {
            info(logger, "GartelorLink.Lifecycle", "Re-initializing with different config")
            // The old session is shut down and let go before a new one is built, even if
            // identifiers then turn out to be missing.
            existingManager.shutdown()
            manager = null
        }

        // Create session
        val sessionFactory = SdkSessionFactory(
            context,
            normalizedConfig,
            dataStoreProvider,
            eventsProvider,
            storeHolder
        )

        if (DeviceIdentifierCheck.hasIdentifiers(normalizedConfig)) {
            val sdkManager = sessionFactory.create()

            // The manager is stored before the lifecycle observer is attached.
            manager = sdkManager

            sdkManager.attachLifecycleObserver()
        } else {
            warning(
                logger,
                "GartelorLink.Lifecycle",
                "No device or partner identifiers available - feature unavailable on this device"
            )
            // The status change fires before the error callback, and manager stays null.
            invokeOnStatusChanged(
                Status.NotAvailable(
                    reason = "No device or partner identifiers available",
                )
            )
            invokeOnError(
                GartelorLinkError.InvalidState("Operation not allowed: No device or partner identifiers available")
            )
        }
    }
}
