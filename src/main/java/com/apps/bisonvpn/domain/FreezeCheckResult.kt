/*
 * The freeze verdict plus the updated state; expiry stays 0 unless the country is frozen.
 */
package com.apps.bisonvpn.domain

data class FreezeCheckResult(
    val frozen: Boolean,
    val state: Map<String, Long>,
    val expiry: Long = 0,
)
