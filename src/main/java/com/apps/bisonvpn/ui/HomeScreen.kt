/*
 * Renders the home screen from the view model's ui state and sends user actions back to the view
 * model. The state's `config` picks the main content: while it is null, a progress spinner shows;
 * once it is loaded, a column of circular server flags sits beside a log panel at the bottom. The
 * plan, payment and result dialogs sit outside the layout Box and are driven only by state flags.
 * Each appears when its own condition holds, and each closes through a view-model callback rather
 * than local state. PaymentDialog keeps one piece of local state, whether its coin menu is open.
 */
package com.apps.bisonvpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.apps.bisonvpn.LogEntry
import com.apps.bisonvpn.MainViewModel
import com.apps.bisonvpn.PaymentUiState
import com.apps.bisonvpn.ServerUiState
import com.apps.bisonvpn.R
import com.apps.bisonvpn.contract.PlanConfig
import com.apps.bisonvpn.contract.ServerConfig

/**
 * Flag diameter in dp. It also sets how tall the log panel gets, because the row's height comes
 * from the flag column alone.
 */
private const val FlagButtonSizeDp = 112
private const val LogPanelWidthDp = 220

private val BisonBlue = Color(0xFF6B8DB5)
private val BisonBlueTranslucent = Color(0x736B8DB5)
private val BisonBlueBorder = Color(0x996B8DB5)
private val BisonGold = Color(0xFFFFD700)
private val BisonPanelBg = Color(0x666B8DB5)
private val LogGreen = Color(0xFF88FF88)

@Composable
fun HomeScreen(viewModel: MainViewModel) {
    // collectAsState recomposes the whole screen on every emission of `viewModel.ui`. `config` is
    // null until it loads.
    val ui by viewModel.ui.collectAsState()
    val config = ui.config

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.bison_vpn_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.Crop,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The weighted spacer takes all free height, so the flag row and the spinner sit at
            // the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))

            if (ui.unlimited) {
                Text(
                    text = "Unlimited mode",
                    style = MaterialTheme.typography.labelSmall,
                    color = BisonGold,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Without a config there are no servers to draw, so a spinner shows instead.
            if (config != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.Start),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Servers are listed in config order. Each one's live state is found by
                        // exact country match in `ui.servers`; with duplicate countries, the first
                        // match wins. With no match, a ServerUiState holding only the country is
                        // built, so the flag falls back to that class's defaults.
                        config.servers.forEach { server ->
                            ServerFlag(
                                server = server,
                                state = ui.servers.find { it.country == server.country }
                                    ?: ServerUiState(country = server.country),
                                busy = ui.busy,
                                onClick = { viewModel.onServerClick(server) },
                            )
                        }
                    }

                    LogPanel(
                        logs = ui.logs,
                        modifier = Modifier
                            .width(LogPanelWidthDp.dp)
                            .fillMaxHeight()
                            // Reports no intrinsic height, so long logs don't make the row taller
                            // than the flags; fillMaxHeight still sets the panel's real height.
                            .heightIn(max = 0.dp),
                    )
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = BisonBlue)
                }
            }
        }
    }

    // Copying to a local lets the null check below smart-cast, so `subscription.plans` compiles
    // without `!!`.
    val subscription = config?.subscription
    // Both conditions must hold. If `planModalVisible` is true while the config or its
    // subscription is null, no dialog is drawn.
    if (ui.planModalVisible && subscription != null) {
        PlanDialog(
            country = ui.planModalCountry.orEmpty(),
            plans = subscription.plans,
            onSelect = viewModel::selectPlan,
            onDismiss = viewModel::dismissPlanModal,
        )
    }

    if (ui.payment.visible) {
        PaymentDialog(
            payment = ui.payment,
            onCoinChange = viewModel::setPaymentCoin,
            onTxChange = viewModel::setTxQuery,
            onVerify = viewModel::verifyPayment,
            onDismiss = viewModel::dismissPayment,
        )
    }

    // The alert stays up for as long as `resultMessage` is non-null. The same view-model-built
    // handler serves both the outside-tap dismiss and the OK button.
    ui.resultMessage?.let { message ->
        AlertDialog(
            onDismissRequest = HomeScreenDismissResult(viewModel),
            title = { Text(if (ui.resultSuccess) "Success" else "Failed") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = HomeScreenDismissResult(viewModel)) { Text("OK") }
            },
        )
    }
}

@Composable
private fun ServerFlag(
    server: ServerConfig,
    state: ServerUiState,
    busy: Boolean,
    onClick: () -> Unit,
) {
    // The checks run in priority order. A server that is both connected and frozen gets the
    // connected colour and, further down, the "Connected" label.
    val borderColor = when {
        state.connected -> BisonGold
        state.frozen -> Color(0xFFCC3333)
        state.subscriptionActive -> Color(0xFF2266CC)
        else -> BisonBlueBorder
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(FlagButtonSizeDp.dp)
                .clip(CircleShape)
                .border(4.dp, borderColor, CircleShape)
                .background(BisonBlueTranslucent)
                .clickable(enabled = !busy, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = countryFlag(server.country),
                style = MaterialTheme.typography.displaySmall,
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = server.country,
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFFCCCCCC),
        )
        // The status line follows the same priority as the border. When none of the three flags is
        // set, no status line appears.
        when {
            state.connected -> Text(
                "Connected",
                style = MaterialTheme.typography.labelSmall,
                color = BisonGold,
            )
            state.frozen -> Text(
                "Frozen",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFFCC3333),
            )
            state.subscriptionActive -> Text(
                text = state.subscriptionPlan.orEmpty(),
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFFE0E0E0),
            )
        }
    }
}

@Composable
private fun LogPanel(logs: List<LogEntry>, modifier: Modifier = Modifier) {
    // The caller decides the size through `modifier`. On the home screen that is 220 dp wide and
    // as tall as the flag column.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = BisonPanelBg,
        border = BorderStroke(1.dp, BisonBlueBorder),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            // A single dash keeps the empty panel from looking blank.
            if (logs.isEmpty()) {
                Text(
                    "—",
                    style = MaterialTheme.typography.labelSmall,
                    color = LogGreen,
                    fontFamily = FontFamily.Monospace,
                )
            } else {
                // `level` is matched exactly and case-sensitively. "error" is red and "warn" is
                // yellow; any other value, "Error" included, falls through to green.
                logs.forEach { entry ->
                    val color = when (entry.level) {
                        "error" -> Color(0xFFFF6666)
                        "warn" -> Color(0xFFFFCC00)
                        else -> LogGreen
                    }
                    Text(
                        text = entry.message,
                        style = MaterialTheme.typography.labelSmall,
                        color = color,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/**
 * Only exact, case-sensitive names get a flag: "france" or an unlisted country shows the globe.
 */
private fun countryFlag(country: String): String =
    when (country) {
        "France" -> "🇫🇷"
        "Japan" -> "🇯🇵"
        else -> "🌐"
    }

@Composable
private fun PlanDialog(
    country: String,
    plans: List<PlanConfig>,
    onSelect: (PlanConfig) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot is left empty, so choosing a plan happens only through `onSelect` in the
    // list. Cancel and an outside tap both call `onDismiss`.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Subscribe — $country") },
        text = {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = PlanListContent(plans, onSelect),
            )
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaymentDialog(
    payment: PaymentUiState,
    onCoinChange: (String) -> Unit,
    onTxChange: (String) -> Unit,
    onVerify: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered, so the menu's open state survives recompositions while the dialog is shown. It
    // resets to closed each time the dialog re-enters composition.
    val coinMenuExpanded = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pay — ${payment.plan?.label.orEmpty()}") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both the expanded value and the change handler are built from the same
                // `coinMenuExpanded` holder, so opening and closing write to one place.
                ExposedDropdownMenuBox(
                    expanded = paymentDialogExpanded(coinMenuExpanded),
                    onExpandedChange = ExpandedChangeHandler(coinMenuExpanded),
                ) {
                    // The returned content is called with `this`, the ExposedDropdownMenuBox
                    // scope, so it can use that scope's menu anchor and menu.
                    CoinDropdownContent(payment, coinMenuExpanded, onCoinChange)(this)
                }

                // The amount, address and Copy button stay hidden until a non-empty address is in
                // the payment state.
                if (payment.address.isNotEmpty()) {
                    // Read during composition because CompositionLocals can only be read there.
                    // The click action then uses the captured value.
                    val clipboard = LocalClipboardManager.current
                    Text(
                        "Send ${payment.cryptoAmount} to:",
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            payment.address,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(
                            onClick = CopyAddressAction(clipboard, payment),
                        ) { Text("Copy") }
                    }
                }

                // The field is fully controlled. It shows only `payment.txQuery`, so typing
                // changes the text only when `onTxChange` updates that state.
                OutlinedTextField(
                    value = payment.txQuery,
                    onValueChange = onTxChange,
                    label = { Text("TX Hash") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            Button(onClick = onVerify, enabled = !payment.loading) {
                // The button above is disabled while `payment.loading` is true, which blocks
                // repeated verify calls. Its label is built from the payment state and called in
                // the button's RowScope via `this`.
                PaymentButtonContent(payment)(this)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
