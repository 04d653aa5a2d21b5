/*
 * Loads the app configuration from a bundled JSON asset on each call.
 */
package com.apps.bisonvpn.data

import android.content.Context
import com.apps.bisonvpn.contract.AppConfig
import com.apps.bisonvpn.contract.AppConfigParser

class ConfigRepository(private val context: Context) {
    fun loadConfig(): AppConfig {
        // use closes the reader even if reading fails.
        val json = context.assets.open("app-config.json")
            .bufferedReader()
            .use { it.readText() }
        return AppConfigParser.parse(json)
    }
}
