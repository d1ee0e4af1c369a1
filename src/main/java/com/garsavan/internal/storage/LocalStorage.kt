package com.garsavan.internal.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first

/** Key-value storage of the SDK's state (event queue, config cache, session). */
internal interface LocalStorage {
    suspend fun getString(key: String): String?

    suspend fun putString(key: String, value: String)
}

/** Storage kept for the process only. */
internal class InMemoryLocalStorage : LocalStorage {
    private val values = ConcurrentHashMap<String, String>()

    override suspend fun getString(key: String): String? = values[key]

    override suspend fun putString(key: String, value: String) {
        values[key] = value
    }
}

/** Storage in a Preferences DataStore file in the app's files folder. */
internal class LocalStorageImpl(context: Context) : LocalStorage {
    private val store = storeFor(File(context.applicationContext.filesDir, "datastore/garsavan.preferences_pb"))

    override suspend fun getString(key: String): String? = store.data.first()[stringPreferencesKey(key)]

    override suspend fun putString(key: String, value: String) {
        store.edit { it[stringPreferencesKey(key)] = value }
    }

    private companion object {
        // DataStore allows one instance per file in a process, so instances are shared by path.
        private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

        fun storeFor(file: File): DataStore<Preferences> =
            stores.computeIfAbsent(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
    }
}
