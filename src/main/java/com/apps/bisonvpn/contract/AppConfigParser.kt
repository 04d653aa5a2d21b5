/*
 * Turns a JSON string into an AppConfig: parse reads the server array, hands the optional
 * subscription object to parseSubscription, then merges the two unlimited flags. Malformed JSON,
 * or a server or plan entry without a required field, throws a JSONException, so no partial config
 * is ever returned.
 */
package com.apps.bisonvpn.contract

import org.json.JSONObject

object AppConfigParser {
    fun parse(json: String): AppConfig {
        val root = JSONObject(json)

        val servers = mutableListOf<ServerConfig>()
        // A missing or non-array servers key leaves the list empty instead of failing.
        root.optJSONArray("servers")?.let { arr ->
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                servers.add(
                    ServerConfig(
                        country = obj.getString("country"),
                        wgConfig = obj.getString("wg_config")
                    )
                )
            }
        }

        val subscriptionObj = root.optJSONObject("subscription")
        // An absent subscription object gives null, so the unlimited check below falls back to the
        // top-level flag alone.
        val subscription = subscriptionObj?.let { parseSubscription(it) }

        // Either the top-level flag or the subscription's own flag enables unlimited access
        val unlimited = root.optBoolean("unlimited", false) ||
                subscription?.unlimited == true

        return AppConfig(
            servers = servers,
            subscription = subscription,
            unlimited = unlimited
        )
    }

    private fun parseSubscription(obj: JSONObject): SubscriptionConfig {
        val plans = mutableListOf<PlanConfig>()
        obj.optJSONArray("plans")?.let { arr ->
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                plans.add(
                    PlanConfig(
                        label = p.getString("label"),
                        price = p.getDouble("price")
                    )
                )
            }
        }

        // Optional fields use the same defaults SubscriptionConfig declares, so absent keys match
        // a default-constructed instance.
        return SubscriptionConfig(
            unlimited = obj.optBoolean("unlimited", false),
            timeUntilShow = obj.optDouble("time_until_show", 0.0),
            addressesLink = obj.optString("addresses_link", ""),
            paymentsLink = obj.optString("payments_link", ""),
            timeAfterToDisappear = obj.optDouble("time_after_to_disappear", 0.0),
            apiProvider = obj.optString("api_provider", "coingecko"),
            statsUrl = obj.optString("stats_url", ""),
            plans = plans
        )
    }
}
