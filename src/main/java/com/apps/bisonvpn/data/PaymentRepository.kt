/*
 * Fetches JSON arrays over HTTP and turns each element into a string-keyed map. One method returns
 * payment addresses, where coin and address are required. The other returns payment log entries,
 * where every field is optional.
 */
package com.apps.bisonvpn.data

import org.json.JSONArray

class PaymentRepository(private val http: HttpClient) {
    suspend fun fetchAddresses(url: String): List<Map<String, String>> {
        val raw = http.get(url)
        val array = JSONArray(raw)
        return buildList {
            for (i in 0 until array.length()) {
                // getJSONObject and getString throw JSONException when an element isn't an object
                // or a required key is missing, which fails the whole list.
                val item = array.getJSONObject(i)
                add(
                    mapOf(
                        "coin" to item.getString("coin"),
                        "network" to item.optString("network", ""),
                        "address" to item.getString("address")
                    )
                )
            }
        }
    }

    suspend fun fetchPaymentLog(url: String): List<Map<String, Any?>> {
        val raw = http.get(url)
        val array = JSONArray(raw)
        return buildList {
            for (i in 0 until array.length()) {
                // optString gives an empty string for missing keys, so every log map holds all
                // five keys.
                val item = array.getJSONObject(i)
                add(
                    mapOf(
                        "timestamp" to item.optString("timestamp"),
                        "coin" to item.optString("coin"),
                        "tx_hash" to item.optString("tx_hash"),
                        "address_from" to item.optString("address_from"),
                        "amount" to item.optString("amount")
                    )
                )
            }
        }
    }
}
