/*
 * Manages per-country freezes held in an immutable map of expiry times. Every call returns a new
 * map, so callers must keep the result. isCountryFrozen also drops expired entries, so its
 * returned state should replace the stored one.
 */
package com.apps.bisonvpn.domain

/**
 * Per-country 72h freeze/unfreeze logic.
 *
 * Freeze state is a Map of country → expiry timestamp (ms).
 */
object FreezeLogic {

    fun freezeCountry(
        state: Map<String, Long>,
        country: String,
        now: Long = System.currentTimeMillis(),
        freezeHours: Long = DomainConstants.FREEZE_HOURS,
    ): Map<String, Long> {
        // With the default 72 hours this adds 259,200,000 ms; freezing a country again overwrites
        // its earlier expiry.
        val expiry = now + (freezeHours * 3600 * 1000)
        return state + (country to expiry)
    }

    fun unfreezeCountry(
        state: Map<String, Long>,
        country: String,
    ): Map<String, Long> {
        return state - country
    }

    fun isCountryFrozen(
        state: Map<String, Long>,
        country: String,
        now: Long = System.currentTimeMillis(),
    ): FreezeCheckResult {
        val expiry = state[country]
        if (expiry != null) {
            // The expiry time counts as passed: when now equals the stored time, the country is
            // already unfrozen.
            if (now >= expiry) {
                return FreezeCheckResult(frozen = false, state = unfreezeCountry(state, country))
            }
            return FreezeCheckResult(frozen = true, state = state, expiry = expiry)
        }
        return FreezeCheckResult(frozen = false, state = state)
    }

    fun getCountryFreezeExpiry(
        state: Map<String, Long>,
        country: String,
    ): Long {
        return state[country] ?: 0L
    }
}
