/*
 * Tests ConfigRepositoryImpl against a local backend. It uses an in-memory store and a clock the
 * test sets by hand, so the cache's age and the refresh cooldown are exact to the millisecond.
 * Each repository() call builds a new instance over the same storage and clock, like a new launch
 * that finds what the last one cached. Answers queued in backend.configAnswers make the next
 * config requests fail, and backend.requests counts what reached each path.
 */
package com.garsavan.internal.repository

import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.backend.GarsavanBackend
import com.garsavan.backend.GarsavanBackend.Answer
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.GaidProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.InMemoryLocalStorage
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {
    private val backend = GarsavanBackend().apply {
        adUnits["interstitial"] = listOf("inter-1")
        // Floors are given as 1.5 then 4.0; the strategy check below expects them in the reverse
        // order.
        floors["inter-1"] = listOf(1.5, 4.0)
    }
    private val time = object : TimeProvider {
        // The clock starts at 1 000 000 ms. That value becomes the cached dataTimestamp, and the
        // tests advance it to age the cache.
        var now = 1_000_000L
        override fun currentTimeMillis() = now
    }
    private val storage = InMemoryLocalStorage()
    /**
     * The CustomDomain parameter makes resolveEndpoint return the local backend, so the PROD
     * lambda is only the fallback.
     */
    private val config = GarsavanInitConfig("key", "app", "user", mapOf(CustomDomain.KEY to backend.url))

    @After
    fun tearDown() = backend.close()

    private fun repository() = ConfigRepositoryImpl(
        configApiClient = ConfigApiClient(
            apiKey = config.apiKey,
            appId = config.appId,
            baseEndpoint = CustomDomain.resolveEndpoint(config.parameters) { ProdOrDevEnvironment.PROD.provide(config.appId) },
            remoteDebugLogProvider = { RemoteDebugLog.Noop },
        ),
        cacheManager = ConfigCache(storage, time, config.internalUserId),
        mediationType = GarsavanMediationType.MAX,
        userId = config.internalUserId,
        version = "2.5.4",
        timeZone = TimeZone.getTimeZone("UTC"),
        locale = Locale.US,
        timeProvider = time,
        deviceInfoProvider = DeviceInfoProvider(
            RuntimeEnvironment.getApplication(),
            SessionManager(storage, time),
            object : GaidProvider { override suspend fun getGaid(): String? = null },
            null,
        ),
    )

    private fun strategyFetches() = backend.requests("/v1/config/strategy").size

    @Test
    fun initFreshThenFromCacheThenForcedHoldout() = runBlocking {
        // Fresh: the Init answer is applied; the background refresh caches it with a strategy.
        val fresh = repository()
        val result = fresh.init()
        // A fresh answer: usedCachedData is false and there is no cached timestamp.
        assertEquals(InitResponse.Trial(usedCachedData = false, dataTimestamp = null), result.initResponse)
        assertEquals(listOf("inter-1"), result.registeredAdUnits!!.interstitial)
        assertEquals("jC7Fp", result.mediationSettings!!.overrideBidFloorKey)
        fresh.refreshCache()
        // 4.0 comes before 1.5, the reverse of the order the backend was given.
        assertEquals(listOf(4.0, 1.5), fresh.getStrategy()!!.floors["inter-1"])
        assertEquals(1, fresh.getStrategyUpdates().value)

        // Next launch, Init fails: the cached answer and strategy are used.
        backend.configAnswers += Answer(500)
        val cached = repository()
        val fromCache = cached.init()
        // The timestamp is the fake clock's 1 000 000 ms, recorded when the first repository
        // cached its answer.
        assertEquals(InitResponse.Trial(usedCachedData = true, dataTimestamp = 1_000_000L), fromCache.initResponse)
        assertTrue(fromCache.warmStartSeeded)
        assertEquals(fresh.getRequestId(), cached.getRequestId())
        assertEquals(InitOutcome.CACHE, cached.getInitOutcome())

        // A week later the cache has expired: Init failing forces holdout.
        time.now += 7 * 24 * 3_600_000L
        backend.configAnswers += Answer(503)
        val forced = repository()
        val holdout = forced.init()
        assertTrue(holdout.forcedHoldout)
        assertTrue(forced.isHoldout())
        assertEquals(InitOutcome.FORCE_HOLDOUT, forced.getInitOutcome())
    }

    @Test
    fun backgroundRefreshKeepsItsCooldown() = runBlocking {
        val repository = repository()
        backend.configAnswers += Answer(500)
        repository.init()
        // After a failed init the refresh fetches Init again, then the strategy.
        repository.refreshCache()
        // Two Init requests: the one that failed with 500 and the retry made by the refresh.
        assertEquals(2, backend.requests("/v1/config/init").size)
        assertEquals(1, strategyFetches())
        // This refresh comes at the same clock time as the one before and makes no strategy
        // request.
        repository.refreshCache()
        time.now += 119_999
        repository.refreshCache()
        // 119 999 ms after the first strategy fetch is still inside the cooldown. One more
        // millisecond (120 000 ms) allows the next fetch.
        assertEquals(1, strategyFetches())
        time.now += 1
        repository.refreshCache()
        assertEquals(2, strategyFetches())
    }
}
