/*
 * One server entry: its country and the raw wg_config string.
 */
package com.apps.bisonvpn.contract

data class ServerConfig(
    val country: String,
    val wgConfig: String
)
