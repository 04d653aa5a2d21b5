/*
 * Drives a VPN client screen by gathering everything the UI shows into one AppUiState flow. At
 * startup it loads the server config, the stored freeze, subscription and usage maps, and the
 * public IP. A connect passes through a VPN permission handshake and then VpnController, and
 * afterwards starts a per-country paid-access timer and a periodic stats heartbeat. A payment
 * moves from the plan modal to a quote built from a coin address and a USD price, then to a check
 * against a payment log that either activates a subscription or freezes the country. The domain
 * logic returns updated freeze and subscription maps on each query, so the view model swaps them
 * in and saves them locally.
 */
package com.apps.bisonvpn

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.apps.bisonvpn.contract.AppConfig
import com.apps.bisonvpn.contract.PlanConfig
import com.apps.bisonvpn.contract.ServerConfig
import com.apps.bisonvpn.corevpn.TunnelManager
import com.apps.bisonvpn.corevpn.VpnController
import com.apps.bisonvpn.data.ConfigRepository
import com.apps.bisonvpn.data.HttpClient
import com.apps.bisonvpn.data.LocalStateRepository
import com.apps.bisonvpn.data.PaymentRepository
import com.apps.bisonvpn.data.PriceRepository
import com.apps.bisonvpn.data.StatsRepository
import com.apps.bisonvpn.domain.DomainConstants
import com.apps.bisonvpn.domain.FreezeLogic
import com.apps.bisonvpn.domain.PaymentLogic
import com.apps.bisonvpn.domain.PricingLogic
import com.apps.bisonvpn.domain.StatsLogic
import com.apps.bisonvpn.domain.SubscriptionLogic
import com.apps.bisonvpn.domain.SubscriptionRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.ceil

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val configRepo = ConfigRepository(application)
    private val localState = LocalStateRepository(application)
    private val http = HttpClient()
    private val paymentRepo = PaymentRepository(http)
    private val priceRepo = PriceRepository(http)
    private val statsRepo = StatsRepository(http)

    /**
     * Kept internal so other code in the module can push updates. The UI only sees the read-only
     * ui flow below.
     */
    internal val _ui = MutableStateFlow(AppUiState())
    val ui: StateFlow<AppUiState> = _ui.asStateFlow()

    /**
     * These three maps are never edited in place. Each logic call returns a new map, which
     * replaces the field and is then saved through localState.
     */
    private var freezeState: Map<String, Long> = emptyMap()
    private var subscriptions: Map<String, SubscriptionRecord> = emptyMap()
    private var usageStats: Map<String, Double> = emptyMap()
    /**
     * Stays empty until an IP lookup gives an address that StatsLogic.isStatsIpReady accepts.
     * ensureIpDetected fills it in lazily.
     */
    private var cachedIp: String = ""
    private var cachedCountry: String = "Unknown"
    /**
     * Holds at most one job per country, because startSubscriptionTimer cancels any existing job
     * before it stores a new one.
     */
    private val subscriptionTimers = mutableMapOf<String, kotlinx.coroutines.Job>()
    private var statsJob: kotlinx.coroutines.Job? = null
    /**
     * Null means no session is being measured. Otherwise it is the start of the current stats
     * interval and moves forward on every tick.
     */
    private var sessionStartTime: Long? = null

    init {
        // Runs synchronously, before any coroutine, so the tunnel layer is set up before a connect
        // can be requested.
        TunnelManager.init(application)
        viewModelScope.launch {
            // If any step throws, the whole sequence stops and config stays null. Server clicks
            // and payments then return early because they need a config.
            try {
                val cfg = configRepo.loadConfig()
                freezeState = localState.loadFreezeState()
                subscriptions = localState.loadSubscriptions()
                usageStats = localState.loadUsageStats()
                val (ip, country) = statsRepo.detectIpAndCountry()
                cachedIp = ip; cachedCountry = country
                // The server list is built here, before config reaches _ui, so the first published
                // config already comes with computed freeze and subscription flags.
                refreshServerUi(cfg, null)
                _ui.update { it.copy(config = cfg, unlimited = cfg.unlimited) }
                log("Starting…")
                log("Loaded ${cfg.servers.size} servers")
                // Runs last, so a slow IP retry inside it cannot hold back the server list.
                reportInstallIfNeeded(cfg)
            } catch (e: Exception) {
                log("Init failed: ${e.message}", "error")
            }
        }
    }

    fun onVpnPermissionGranted() {
        // The pending server is cleared before connecting, so a repeated grant callback does
        // nothing.
        val server = _ui.value.pendingVpnServer ?: return
        _ui.update { it.copy(pendingVpnServer = null) }
        connectInternal(server)
    }

    fun onVpnPermissionDenied() {
        _ui.update { it.copy(pendingVpnServer = null) }
        // Releases the busy flag that requestConnect set while it waited for consent.
        setBusy(false)
        log("VPN permission denied", "error")
    }

    fun onServerClick(server: ServerConfig) {
        // Clicks are ignored while a connect or disconnect is running.
        if (_ui.value.busy) return
        viewModelScope.launch {
            val cfg = _ui.value.config ?: return@launch
            // Status is queried first because the call also returns a pruned map, which is stored
            // back.
            val sub = SubscriptionLogic.getCountrySubscriptionStatus(subscriptions, server.country)
            subscriptions = sub.subs
            val freeze = FreezeLogic.isCountryFrozen(freezeState, server.country)
            freezeState = freeze.state
            // An active subscription skips the freeze check, and an unlimited config never blocks.
            // Example of the hours shown: an expiry 90 minutes away gives 1.5, which ceil turns
            // into "2h left".
            if (sub.active) {
                refreshServerUi(cfg, _ui.value.connectedCountry)
            } else if (!cfg.unlimited && freeze.frozen) {
                val hoursLeft = ceil((freeze.expiry - System.currentTimeMillis()) / 3_600_000.0).toInt()
                log("${server.country} is frozen (${hoursLeft}h left). Pay to unlock.", "warn")
                showPlanModal(server.country)
                return@launch
            }
            // Clicking the connected country disconnects. Any other country connects, or switches
            // if a tunnel is already up.
            if (_ui.value.connectedCountry == server.country) {
                disconnect()
            } else {
                requestConnect(server)
            }
        }
    }

    private fun requestConnect(server: ServerConfig) {
        // A non-null intent means the system still needs user consent. The UI must show it and
        // report back through the permission callbacks.
        val intent = VpnController.prepareIntent(getApplication())
        if (intent != null) {
            setBusy(true)
            log("VPN permission required")
            // The nonce goes up so the UI sees a new state even if the same server is already
            // pending.
            _ui.update { s -> s.copy(pendingVpnServer = server, vpnPermissionNonce = s.vpnPermissionNonce + 1) }
            return
        }
        connectInternal(server)
    }

    private fun connectInternal(server: ServerConfig) {
        viewModelScope.launch {
            val cfg = _ui.value.config ?: return@launch
            setBusy(true)
            val switching = _ui.value.connectedCountry != null
            log(if (switching) "Switching to ${server.country}…" else "Connecting to ${server.country}…")
            // Timers for both the current and the target country are stopped first, so an old
            // countdown cannot disconnect the new session.
            _ui.value.connectedCountry?.let { stopSubscriptionTimer(it) }
            stopSubscriptionTimer(server.country)
            val result = VpnController.connect(getApplication(), server.wgConfig)
            // On failure connectedCountry is left as it was, and only the busy flag is cleared.
            if (result.isFailure) {
                log("Connect failed: ${result.exceptionOrNull()?.message ?: "unknown"}", "error")
                setBusy(false); return@launch
            }
            _ui.update { it.copy(connectedCountry = server.country) }
            refreshServerUi(cfg, server.country)
            log("Connected to ${server.country}")
            setBusy(false)
            // Status is checked again after connecting and saved. The list is refreshed a second
            // time so it reflects the stored map.
            val sub = SubscriptionLogic.getCountrySubscriptionStatus(subscriptions, server.country)
            subscriptions = sub.subs
            localState.saveSubscriptions(subscriptions)
            refreshServerUi(cfg, server.country)
            if (sub.active) {
                // Rounded up to whole days. An expiry 36 hours away gives 1.5, which shows as "2d
                // left".
                val daysLeft = ceil((sub.expires - System.currentTimeMillis()) / 86_400_000.0).toInt()
                log("${server.country} subscription active: ${sub.plan} (${daysLeft}d left)", "info")
            } else if (!cfg.unlimited) {
                // The countdown only runs for countries without an active subscription, and only
                // on a limited config.
                startSubscriptionTimer(server.country)
            }
            // Always restarts tracking. stopStatsTracking inside it flushes any earlier session
            // before the new one starts.
            startStatsTracking()
        }
    }

    fun disconnect() {
        // Returns with no effect when nothing is connected.
        val country = _ui.value.connectedCountry ?: return
        viewModelScope.launch {
            setBusy(true)
            log("Disconnecting from $country…")
            stopSubscriptionTimer(country)
            stopStatsTracking()
            VpnController.disconnect(getApplication())
            // Runs after the tunnel is down. It rereads connectedCountry for its log line.
            onDisconnected()
            setBusy(false)
        }
    }

    private fun onDisconnected() {
        // Config and country are read before connectedCountry is cleared. They are needed for the
        // rebuild and the log message.
        val cfg = _ui.value.config
        val country = _ui.value.connectedCountry
        _ui.update { it.copy(connectedCountry = null) }
        if (cfg != null) refreshServerUi(cfg, null)
        if (country != null) log("Disconnected from $country")
    }

    // Plan modal
    fun showPlanModal(country: String) {
        _ui.update { it.copy(planModalVisible = true, planModalCountry = country) }
    }
    fun dismissPlanModal() {
        _ui.update { it.copy(planModalVisible = false, planModalCountry = null) }
    }
    fun selectPlan(plan: PlanConfig) {
        // Only works while the plan modal has a country. The modal closes and a new PaymentUiState
        // opens for that country and plan.
        val country = _ui.value.planModalCountry ?: return
        dismissPlanModal()
        _ui.update { it.copy(payment = PaymentUiState(visible = true, country = country, plan = plan)) }
        refreshPaymentQuote()
    }

    // Payment flow
    fun dismissPayment() { _ui.update { it.copy(payment = PaymentUiState()) } }

    fun setPaymentCoin(coin: String) {
        // A new coin needs a new address and amount, so the quote is fetched again.
        _ui.update { it.copy(payment = it.payment.copy(coin = coin)) }
        refreshPaymentQuote()
    }

    fun setTxQuery(query: String) {
        _ui.update { it.copy(payment = it.payment.copy(txQuery = query)) }
    }

    private fun refreshPaymentQuote() {
        // Payment state, plan and config are read before the coroutine starts. The quote uses the
        // coin that was set when it was requested.
        val ps = _ui.value.payment
        val plan = ps.plan ?: return
        val cfg = _ui.value.config ?: return
        val sub = cfg.subscription ?: return
        viewModelScope.launch {
            try {
                val addresses = paymentRepo.fetchAddresses(sub.addressesLink)
                // Coins are matched without regard to case. If no entry matches, the address
                // becomes an empty string.
                val entry = addresses.firstOrNull { it["coin"]?.equals(ps.coin, ignoreCase = true) == true }
                val address = entry?.get("address") ?: ""
                val priceObj = priceRepo.fetchUsdPrice(ps.coin, sub.apiProvider)
                val amount = PricingLogic.usdToCryptoAmount(plan.price, priceObj.price)
                // Formats to eight decimals, then strips trailing zeros and a trailing point. For
                // example 0.00123400 becomes "0.001234", and 2.00000000 becomes "2".
                val amountStr = "%.8f".format(amount).trimEnd('0').trimEnd('.')
                _ui.update { it.copy(payment = it.payment.copy(address = address, cryptoAmount = amountStr)) }
            } catch (e: Exception) {
                log("Price/address error: ${e.message}", "error")
            }
        }
    }

    fun verifyPayment() {
        val ps = _ui.value.payment
        val country = ps.country ?: return
        val plan = ps.plan ?: return
        val cfg = _ui.value.config ?: return
        val sub = cfg.subscription ?: return
        val rawQuery = ps.txQuery
        // A blank query is refused before any network call, and only a warning is logged.
        if (rawQuery.isBlank()) { log("Enter transaction hash or sender address", "warn"); return }
        viewModelScope.launch {
            _ui.update { it.copy(payment = it.payment.copy(loading = true)) }
            try {
                val payments = paymentRepo.fetchPaymentLog(sub.paymentsLink)
                val result = PaymentLogic.verifyPaymentInLog(payments, rawQuery)
                // The payment sheet is closed before the outcome is applied. The result message
                // reports what happened.
                dismissPayment()
                if (result.found) {
                    // Success activates the plan for the country and clears its freeze. Both maps
                    // are saved before the list is rebuilt.
                    subscriptions = SubscriptionLogic.activateCountrySubscription(subscriptions, country, plan.label)
                    freezeState = FreezeLogic.unfreezeCountry(freezeState, country)
                    localState.saveSubscriptions(subscriptions)
                    localState.saveFreezeState(freezeState)
                    refreshServerUi(cfg, _ui.value.connectedCountry)
                    showResult(true, "Payment verified — ${plan.label} activated for $country")
                    log("$country subscription activated: ${plan.label}", "info")
                } else {
                    // When no matching payment is found, the country is frozen, and a live tunnel
                    // to it is torn down.
                    freezeState = FreezeLogic.freezeCountry(freezeState, country)
                    localState.saveFreezeState(freezeState)
                    refreshServerUi(cfg, _ui.value.connectedCountry)
                    showResult(false, "Payment not found — $country frozen for 72h")
                    log("$country frozen for 72h — subscription required", "warn")
                    if (_ui.value.connectedCountry == country) disconnect()
                }
            } catch (e: Exception) {
                // Network or parse errors leave the freeze and subscription maps unchanged.
                showResult(false, "Verify failed: ${e.message}")
                log("Verify error: ${e.message}", "error")
            } finally {
                // Resets payment state on every path, which also clears the loading flag after an
                // exception.
                _ui.update { it.copy(payment = PaymentUiState()) }
            }
        }
    }

    fun dismissResult() { _ui.update { it.copy(resultMessage = null) } }
    private fun showResult(success: Boolean, message: String) {
        _ui.update { it.copy(resultMessage = message, resultSuccess = success) }
    }

    private fun startSubscriptionTimer(country: String) {
        // Any existing countdown is cancelled even if the checks below end up skipping the new
        // timer.
        subscriptionTimers[country]?.cancel()
        val cfg = _ui.value.config ?: return
        val sub = cfg.subscription ?: return
        val timeUntilShow = sub.timeUntilShow
        // timeUntilShow is in seconds, and zero or less turns the countdown off. For example,
        // 300.0 gives a delay of 300000 ms.
        if (timeUntilShow <= 0.0) return
        val job = viewModelScope.launch {
            kotlinx.coroutines.delay((timeUntilShow * 1000).toLong())
            // When the countdown ends, the tunnel is dropped and the plan modal opens for that
            // country.
            disconnect()
            showPlanModal(country)
            log("Paid VPN timer expired for $country — paid plan required", "warn")
        }
        subscriptionTimers[country] = job
    }

    private fun stopSubscriptionTimer(country: String?) {
        // A country cancels only its own timer. Null cancels every timer, which onCleared relies
        // on.
        if (country != null) {
            subscriptionTimers[country]?.cancel()
            subscriptionTimers.remove(country)
        } else {
            subscriptionTimers.values.forEach { it.cancel() }
            subscriptionTimers.clear()
        }
    }

    private suspend fun reportInstallIfNeeded(cfg: AppConfig) {
        // A missing stats URL, an install already reported, or no usable IP each skip the ping.
        val statsUrl = cfg.subscription?.statsUrl ?: ""
        if (statsUrl.isEmpty()) return
        if (localState.isInstallReported()) return
        if (!ensureIpDetected()) { log("Install ping skipped: no public IP", "warn"); return }
        try {
            val installId = localState.getOrCreateInstallId()
            statsRepo.reportInstall(statsUrl, installId, "android",
                cachedIp, StatsLogic.maskIp(cachedIp), cachedCountry)
            // The install is marked only after a successful report, so a failed ping is tried
            // again on a later start.
            localState.markInstallReported()
            log("Install recorded", "info")
        } catch (e: Exception) { log("Install ping failed", "warn") }
    }

    private suspend fun ensureIpDetected(): Boolean {
        // Tries at most three lookups with 2 s between them, so up to about 4 s of waiting. The
        // cached IP and country are replaced only on success.
        if (StatsLogic.isStatsIpReady(cachedIp)) return true
        repeat(3) { attempt ->
            val (ip, country) = statsRepo.detectIpAndCountry()
            if (StatsLogic.isStatsIpReady(ip)) { cachedIp = ip; cachedCountry = country; return true }
            if (attempt < 2) kotlinx.coroutines.delay(2_000)
        }
        log("Stats skipped: could not detect public IP", "warn")
        return false
    }

    private fun startStatsTracking() {
        stopStatsTracking()
        // The first interval starts now. An immediate heartbeat with zero hours signals the
        // session start.
        sessionStartTime = System.currentTimeMillis()
        val statsUrl = _ui.value.config?.subscription?.statsUrl ?: ""
        statsJob = viewModelScope.launch {
            sendHeartbeat(statsUrl, 0.0) // immediate
            while (isActive) {
                kotlinx.coroutines.delay(DomainConstants.STATS_INTERVAL_MS)
                val now = System.currentTimeMillis()
                // Each tick measures the time since the last tick, then moves the start forward.
                // This way every stretch of time is counted once, both in usageStats and in the
                // heartbeat.
                val delta = StatsLogic.sessionHoursDelta(sessionStartTime, now)
                sessionStartTime = now
                usageStats = StatsLogic.accumulateUsageHours(usageStats, delta)
                localState.saveUsageStats(usageStats)
                sendHeartbeat(statsUrl, delta)
            }
        }
    }

    private fun stopStatsTracking() {
        // The loop is cancelled first so it cannot add the same interval again.
        statsJob?.cancel(); statsJob = null
        val statsUrl = _ui.value.config?.subscription?.statsUrl ?: ""
        // With a session running, the last partial interval is added before sessionStartTime is
        // cleared.
        if (sessionStartTime != null) {
            val delta = StatsLogic.sessionHoursDelta(sessionStartTime)
            sessionStartTime = null
            usageStats = StatsLogic.accumulateUsageHours(usageStats, delta)
            // Not viewModelScope: from onCleared that scope is already cancelled.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                localState.saveUsageStats(usageStats)
                sendHeartbeat(statsUrl, delta)
            }
        }
    }

    private suspend fun sendHeartbeat(statsUrl: String, hoursDelta: Double) {
        // Does nothing without a stats URL or a detected IP. Send errors are dropped, so stats
        // never affect the VPN flow.
        if (statsUrl.isEmpty()) return
        if (!ensureIpDetected()) return
        try {
            val payload = StatsLogic.buildHeartbeatPayload(cachedIp, cachedCountry, hoursDelta, subscriptions)
            statsRepo.sendHeartbeat(statsUrl, payload)
        } catch (_: Exception) { /* failures are silently ignored */ }
    }

    private fun refreshServerUi(cfg: AppConfig, connected: String?) {
        // All servers are judged against the same timestamp. The loop keeps replacing both maps
        // with their pruned forms.
        val now = System.currentTimeMillis()
        val servers = cfg.servers.map { s ->
            val sub = SubscriptionLogic.getCountrySubscriptionStatus(subscriptions, s.country, now)
            subscriptions = sub.subs
            val freeze = FreezeLogic.isCountryFrozen(freezeState, s.country, now)
            freezeState = freeze.state
            ServerUiState(
                country = s.country,
                connected = s.country == connected,
                frozen = freeze.frozen && !sub.active && !cfg.unlimited,
                subscriptionActive = sub.active,
                subscriptionPlan = sub.plan
            )
        }
        // The updated maps are saved in the background. The UI update below does not wait for
        // that.
        viewModelScope.launch {
            localState.saveFreezeState(freezeState)
            localState.saveSubscriptions(subscriptions)
        }
        // Also writes connectedCountry, so each refresh decides the connected marker too.
        _ui.update { it.copy(servers = servers, connectedCountry = connected) }
    }

    private fun setBusy(v: Boolean) { _ui.update { it.copy(busy = v) } }
    internal fun log(message: String, level: String = "info") {
        // Appends to the log list. The levels used are "info", "warn" and "error".
        _ui.update { it.copy(logs = it.logs + LogEntry(message, level)) }
    }

    override fun onCleared() {
        // Timers are cancelled and the last stats are flushed before the parent clears the scope.
        stopSubscriptionTimer(null)
        stopStatsTracking()
        super.onCleared()
    }
}
