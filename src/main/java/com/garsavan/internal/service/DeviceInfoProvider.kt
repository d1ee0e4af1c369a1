/*
 * Assembles the device and session fields attached to outgoing events. deviceInfo first awaits the
 * current session from SessionManager, then reads build, locale, time zone and country values and
 * the advertising id from GaidProvider into one JSON object. The country getter is evaluated on
 * each read, so a SIM change shows up in the next object built.
 */
package com.garsavan.internal.service

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Device, app session and advertising id fields for events and config requests. */
internal class DeviceInfoProvider(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val gaidProvider: GaidProvider,
    private val unitySdkVersion: String?,
) {
    /** ISO alpha-2 country: SIM, then network, then the locale's; null when none is known. */
    val country: String?
        get() {
            // getSystemService returns a nullable value, so each telephony read is null-safe.
            // Blank entries are skipped in order: an empty SIM code with "de" from the network
            // gives "DE".
            val telephony = context.getSystemService(TelephonyManager::class.java)
            return listOf(telephony?.simCountryIso, telephony?.networkCountryIso, Locale.getDefault().country)
                .firstOrNull { !it.isNullOrBlank() }?.uppercase(Locale.ROOT)
        }

    suspend fun session(): SessionManager.Session = sessionManager.session()

    suspend fun deviceInfo(): JsonObject {
        val session = session()
        return buildJsonObject {
            put("platform", "android")
            put("osVersion", Build.VERSION.RELEASE)
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("language", Locale.getDefault().toLanguageTag())
            put("timezone", TimeZone.getDefault().id)
            put("country", country)
            put("unitySdkVersion", unitySdkVersion)
            // A null id is written as JSON null, so the "gaid" key is present even when the id is
            // missing or limited.
            put("gaid", gaidProvider.getGaid())
            put("sessionNumber", session.number)
            put("firstOpenTime", session.firstOpenTime)
        }
    }
}
