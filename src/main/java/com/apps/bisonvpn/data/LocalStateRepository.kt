/*
 * Keeps the app's local state in one Preferences DataStore. The install identifier and its
 * reported flag are stored as plain strings. Freeze state, subscriptions and usage stats are each
 * stored as JSON text under their own string key. Each load takes one snapshot of the store with
 * first() and parses it, and each save rebuilds JSON from the given map and replaces the stored
 * value in a single edit.
 */
package com.apps.bisonvpn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.apps.bisonvpn.domain.SubscriptionRecord
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * The delegate gives one DataStore per process for this file name, so every repository instance
 * reads and writes the same store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "bisonvpn_state")

class LocalStateRepository(private val context: Context) {
    private val freezeKey = stringPreferencesKey("freeze_state")
    private val subsKey = stringPreferencesKey("subscriptions")
    private val usageKey = stringPreferencesKey("usage_stats")
    private val installIdKey = stringPreferencesKey("install_device_id")
    private val installReportedKey = stringPreferencesKey("install_reported")

    /** Returns a stable UUID for this install, generating one on first call. */
    suspend fun getOrCreateInstallId(): String {
        val existing = context.dataStore.data.map { it[installIdKey] }.first()
        if (!existing.isNullOrBlank()) return existing
        val newId = UUID.randomUUID().toString()
        // The new ID and a "false" reported flag are written in one edit, so a freshly generated
        // ID never starts out marked as reported.
        context.dataStore.edit {
            it[installIdKey] = newId
            it[installReportedKey] = "false"
        }
        return newId
    }

    // A missing key, or any value other than "true", reads as false.
    suspend fun isInstallReported(): Boolean =
        context.dataStore.data.map { it[installReportedKey] == "true" }.first()

    suspend fun markInstallReported() {
        context.dataStore.edit { it[installReportedKey] = "true" }
    }

    // Freeze state is a flat JSON object of names to Long values, such as {"a":5}.
    suspend fun loadFreezeState(): Map<String, Long> = readLongMap(freezeKey)
    suspend fun saveFreezeState(state: Map<String, Long>) = writeLongMap(freezeKey, state)

    suspend fun loadSubscriptions(): Map<String, SubscriptionRecord> {
        val raw = context.dataStore.data.map { it[subsKey] ?: "" }.first()
        // A missing key yields an empty map instead of reaching the JSON parser.
        if (raw.isEmpty()) return emptyMap()
        val root = JSONObject(raw)
        // Each top-level key becomes a subscription id, and getString or getLong throw
        // JSONException if a record lacks plan, activated or expires.
        return root.keys().asSequence().associateWith { id ->
            val sub = root.getJSONObject(id)
            SubscriptionRecord(
                plan = sub.getString("plan"),
                activated = sub.getLong("activated"),
                expires = sub.getLong("expires"),
            )
        }
    }

    suspend fun saveSubscriptions(subs: Map<String, SubscriptionRecord>) {
        val root = JSONObject()
        subs.forEach { (id, sub) ->
            root.put(
                id,
                JSONObject()
                    .put("plan", sub.plan)
                    .put("activated", sub.activated)
                    .put("expires", sub.expires),
            )
        }
        // The whole stored object is replaced, so ids missing from subs are dropped.
        context.dataStore.edit { it[subsKey] = root.toString() }
    }

    suspend fun loadUsageStats(): Map<String, Double> {
        val raw = context.dataStore.data.map { it[usageKey] ?: "" }.first()
        if (raw.isEmpty()) return emptyMap()
        val root = JSONObject(raw)
        // Only "hours_used" is read, other stored keys are ignored, and a missing value reads as
        // 0.0.
        return mapOf("hours_used" to root.optDouble("hours_used", 0.0))
    }

    suspend fun saveUsageStats(stats: Map<String, Double>) {
        // Only "hours_used" is kept, other entries of stats are discarded, and an absent entry is
        // saved as 0.0.
        val root = JSONObject().put("hours_used", stats["hours_used"] ?: 0.0)
        context.dataStore.edit { it[usageKey] = root.toString() }
    }

    private suspend fun readLongMap(key: Preferences.Key<String>): Map<String, Long> {
        val raw = context.dataStore.data.map { it[key] ?: "" }.first()
        if (raw.isEmpty()) return emptyMap()
        val root = JSONObject(raw)
        // A value that cannot be read as a number makes getLong throw JSONException.
        return root.keys().asSequence().associateWith { root.getLong(it) }
    }

    private suspend fun writeLongMap(key: Preferences.Key<String>, state: Map<String, Long>) {
        val root = JSONObject()
        state.forEach { (k, v) -> root.put(k, v) }
        // Overwrites whatever was previously stored under key.
        context.dataStore.edit { it[key] = root.toString() }
    }
}
