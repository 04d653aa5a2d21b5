package com.apps.bisonvpn.domain

object SubscriptionLogic {

    /**
     * Labels missing from PLAN_DURATIONS_DAYS fall back to 7 days.
     */
    fun planDurationDays(planLabel: String): Int =
            DomainConstants.PLAN_DURATIONS_DAYS[planLabel] ?: 7

    /**
     * Activate (or re-activate) a country subscription for the given plan.
     *
     * Pure function: returns a newly built map containing [country] mapped
     * to a [SubscriptionRecord] with [SubscriptionRecord.plan] set to [planLabel]
     * and an expiry of [now] plus the plan duration, on top of [subs].
     */
    fun activateCountrySubscription(
            subs: Map<String, SubscriptionRecord>,
            country: String,
            planLabel: String,
            now: Long = System.currentTimeMillis(),
    ): Map<String, SubscriptionRecord> {
        val days = planDurationDays(planLabel)
        // days * 24L widens the product to Long before it grows; 30 days is 2,592,000,000 ms,
        // which would overflow Int.
        val record = SubscriptionRecord(
                plan = planLabel,
                activated = now,
                expires = now + days * 24L * 3600 * 1000,
        )
        // Map plus replaces any existing entry for country, so re-activating restarts from now and
        // drops the remaining time.
        return subs + (country to record)
    }

    /**
     * Get the status of a country subscription. Mutates nothing; if the
     * subscription has expired, the returned [SubscriptionStatus.subs] no
     * longer contains [country].
     */
    fun getCountrySubscriptionStatus(
            subs: Map<String, SubscriptionRecord>,
            country: String,
            now: Long = System.currentTimeMillis(),
    ): SubscriptionStatus {
        val sub = subs[country]
        return when {
            // expired stays false here, so a never-subscribed country differs from a lapsed one.
            sub == null -> SubscriptionStatus(
                    active = false,
                    plan = null,
                    expires = 0,
                    expired = false,
                    subs = subs,
            )
            // An expiry equal to now already counts as expired, matching the strict now < expires
            // test in deriveUserPaymentStatus.
            now >= sub.expires -> SubscriptionStatus(
                    active = false,
                    plan = null,
                    expires = 0,
                    expired = true,
                    subs = subs - country,
            )
            else -> SubscriptionStatus(
                    active = true,
                    plan = sub.plan,
                    expires = sub.expires,
                    expired = false,
                    subs = subs,
            )
        }
    }

    /**
     * Derive the aggregate payment status ("paid" or "free") from the
     * full subscription map.
     */
    fun deriveUserPaymentStatus(
            subs: Map<String, SubscriptionRecord>,
            now: Long = System.currentTimeMillis(),
    ): String {
        // An empty map, or one holding only lapsed entries, yields "free".
        val anyActive = subs.values.any { now < it.expires }
        return if (anyActive) "paid" else "free"
    }
}
