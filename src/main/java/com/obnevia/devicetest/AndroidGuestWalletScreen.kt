/*
 * Builds the guest wallet screen in Compose: a tab row over one scrolling column that shows the
 * wallet, tickets, transfer or settings tab. Wallet data and callbacks arrive as
 * AndroidGuestWalletUiState and AndroidGuestWalletActions. Screen-only state is held here through
 * remember: the open tab, top-up panel visibility, last top-up label, selected ticket and confetti
 * seed. Each holder is passed down to the tab that reads or changes it, and click handlers are
 * small action objects built around those holders or around actions. Shared helpers (Panel,
 * ButtonRow, Line, WalletButton) give every tab the same colours and spacing.
 */
package com.obnevia.devicetest

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.random.Random

/**
 * The index of each title is the tab number that the when block below switches on: 0 Wallet, 1
 * Tickets, 2 Transfer, and any other index Settings, so reordering this list means reordering that
 * branch too.
 */
private val arrTabTitles = listOf("Wallet", "Tickets", "Transfer", "Einstellungen")

/**
 * Fixed demo tickets for the Tickets tab, which shows their title, subtitle, date, image resource
 * and payload string; nothing else changes this list.
 */
private val arrDemoTickets = listOf(
    AndroidTicketUi(
        "Festival Eintritt", "Tagesticket, alle Bühnen", "Sa, 12.07.2025 ab 12:00 Uhr",
        R.drawable.ticket_entrance, "obnevia-ticket:entrance:demo-festival"
    ),
    AndroidTicketUi(
        "Abendprogramm", "Konzerte ab 19:00 Uhr", "Sa, 12.07.2025 ab 19:00 Uhr",
        R.drawable.ticket_evening, "obnevia-ticket:evening:demo-festival"
    ),
    AndroidTicketUi(
        "VIP Lounge", "Backstage und Lounge", "Sa, 12.07.2025 ganztägig",
        R.drawable.ticket_vip, "obnevia-ticket:vip:demo-festival"
    )
)

@Composable
internal fun AndroidGuestWalletScreen(state: AndroidGuestWalletUiState, actions: AndroidGuestWalletActions) {
    val objColors = DefaultWalletColorsProvider()
    // Plain remember keeps these holders across recompositions only, so they start over whenever
    // the composition is rebuilt, for example when the activity is recreated.
    val intTabState = remember { mutableIntStateOf(0) }
    val bolTopUpVisibleState = remember { mutableStateOf(false) }
    // Null hides the top-up label row in WalletTab; any non-null string shows it with a clear
    // button.
    val objTopUpAmountState = remember { mutableStateOf<String?>(null) }
    val objSelectedTicketState = remember { mutableStateOf<AndroidTicketUi?>(null) }
    // Starts at 0, which on its own draws no confetti; WalletTab adds state.intWalletAttentionSeed
    // to it before drawing.
    val intConfettiSeedState = remember { mutableIntStateOf(0) }
    // Built around the same tab holder the TabRow reads, so calling it with a tab index is the
    // only path by which a tab click changes the shown tab.
    val objTabChanged = TabChangedAction(intTabState)

    // The background is applied before safeDrawingPadding, so the colour fills behind the system
    // bars while the content stays inset from them.
    Column(Modifier.fillMaxSize().background(objColors.background).safeDrawingPadding()) {
        TabRow(
            selectedTabIndex = intTabState.intValue,
            containerColor = objColors.nav,
            contentColor = objColors.text
        ) {
            arrTabTitles.forEachIndexed { intIndex, strTitle ->
                Tab(
                    selected = intTabState.intValue == intIndex,
                    onClick = { objTabChanged(intIndex) },
                    selectedContentColor = objColors.accent,
                    unselectedContentColor = objColors.muted,
                    text = { Text(strTitle, fontSize = 12.sp, maxLines = 1) }
                )
            }
        }
        // weight(1f) gives this column all the height left below the tab row, and verticalScroll
        // comes before padding so the 16 dp padding scrolls with the content.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when (intTabState.intValue) {
                0 -> WalletTab(state, actions, bolTopUpVisibleState, objTopUpAmountState, intConfettiSeedState)
                1 -> TicketsTab(objSelectedTicketState)
                // The transfer tab also gets the tab holder, which is handed to
                // FinishTransferAction in TransferControls.
                2 -> TransferTab(state, actions, intTabState)
                else -> SettingsTab(state, actions)
            }
        }
    }
}

/**
 * Shows balance, payment button, top-up and confetti controls, and the receipt list; the three
 * holders are shared with the top-up actions so a confirmed top-up can set the label, hide the
 * panel and bump the seed.
 */
@Composable
private fun WalletTab(
    state: AndroidGuestWalletUiState,
    actions: AndroidGuestWalletActions,
    bolTopUpVisibleState: MutableState<Boolean>,
    objTopUpAmountState: MutableState<String?>,
    intConfettiSeedState: MutableIntState
) {
    val objColors = DefaultWalletColorsProvider()
    Panel {
        Line(state.strBalance, fontSize = 34.sp, bolBold = true)
        Line("Letzte Aufladung: " + state.strLastTopUp, objColors.muted)
        Line(state.strHeadline, fontSize = 18.sp, bolBold = true)
        Line(state.strBody)
        if (state.bolPaymentSuccess) {
            Line("Zahlung erfolgreich", objColors.accent, bolBold = true)
        }
    }
    // Only the label follows bolPendingSecondTap; both labels call the same onStartPayment.
    WalletButton(if (state.bolPendingSecondTap) "Zahlung bestätigen" else "Bezahlen", Modifier.fillMaxWidth()) {
        actions.onStartPayment()
    }
    ButtonRow {
        WalletButton("Aufladen", onClick = OpenTopUp(bolTopUpVisibleState))
        WalletButton("Konfetti", onClick = MoreConfettiAction(actions, intConfettiSeedState))
    }
    // Read into a local first because a MutableState value cannot be smart-cast to non-null after
    // the null check.
    val strTopUpLabel = objTopUpAmountState.value
    if (strTopUpLabel != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Line("Aufgeladen: $strTopUpLabel", objColors.amber)
            TextButton(
                onClick = ClearTopUpAmountAction(objTopUpAmountState),
                colors = ButtonDefaults.textButtonColors(contentColor = objColors.coral)
            ) { Text("x") }
        }
    }
    if (bolTopUpVisibleState.value) {
        // One confirm action serves all three amount buttons, each calling it with its own cent
        // value.
        val objConfirm = TopUpConfirmAction(actions, objTopUpAmountState, bolTopUpVisibleState, intConfettiSeedState)
        Panel {
            Line("Guthaben aufladen", bolBold = true)
            ButtonRow {
                // Amounts are in cents, so 1000 is ten euro and 5000 is fifty.
                listOf(1000, 2000, 5000).forEach { intAmountCent ->
                    WalletButton("+ " + DemoCheckoutPolicy.formatEuro(intAmountCent)) { objConfirm(intAmountCent) }
                }
            }
            WalletButton("Schließen", bolSelected = false, onClick = CloseTopUpAction(bolTopUpVisibleState))
        }
    }
    // The sum decides the picture: local seed 2 plus attention seed 3 draws with seed 5, and both
    // at 0 draw nothing.
    Confetti(intConfettiSeedState.intValue + state.intWalletAttentionSeed)
    Line("Belege", fontSize = 18.sp, bolBold = true)
    // With no receipts only this hint shows, as the loop below then draws no rows.
    if (state.arrReceipts.isEmpty()) {
        Line("Noch keine Belege", objColors.muted)
    }
    state.arrReceipts.forEach { objReceipt -> ReceiptRow(objReceipt) }
}

/**
 * Draws 24 dots placed by Random(intSeed), so the same seed always gives the same picture;
 * the seed is the local confetti seed plus the state's attention seed, and 0 or less draws nothing.
 */
@Composable
private fun Confetti(intSeed: Int) {
    if (intSeed <= 0) {
        return
    }
    val objColors = DefaultWalletColorsProvider()
    val arrDotColors = listOf(objColors.accent, objColors.amber, objColors.coral, objColors.text)
    Canvas(Modifier.fillMaxWidth().height(56.dp)) {
        // The generator is rebuilt inside the draw block, so each redraw with an unchanged seed
        // repeats the same dots instead of scattering them anew.
        val objRandom = Random(intSeed)
        repeat(24) {
            drawCircle(
                color = arrDotColors[objRandom.nextInt(arrDotColors.size)],
                radius = (3f + objRandom.nextFloat() * 4f).dp.toPx(),
                center = Offset(objRandom.nextFloat() * size.width, objRandom.nextFloat() * size.height)
            )
        }
    }
}

/**
 * One receipt card: merchant and amount on one row, then the time, plus optional tip and transfer
 * lines.
 */
@Composable
private fun ReceiptRow(objReceipt: AndroidGuestReceiptUi) {
    val objColors = DefaultWalletColorsProvider()
    Column(
        Modifier.fillMaxWidth().background(objColors.panelAlt, RoundedCornerShape(8.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Line(objReceipt.strMerchant, bolBold = true)
            Line(objReceipt.strAmount, bolBold = true)
        }
        Line(objReceipt.strTime, objColors.muted, 13.sp)
        // An empty tip string hides the tip line altogether.
        if (objReceipt.strTipAmount.isNotEmpty()) {
            Line("Trinkgeld " + objReceipt.strTipAmount, objColors.muted, 13.sp)
        }
        // Only receipts whose kind is exactly "transfer" show direction and peer; every other kind
        // omits both lines.
        if (objReceipt.strReceiptKind == "transfer") {
            Line(objReceipt.strTransferDirection, objColors.amber, 13.sp)
            Line(objReceipt.strPeerLabel, objColors.muted, 13.sp)
        }
    }
}

/**
 * Shows either the detail view of the selected ticket or the list of all demo tickets, never both.
 */
@Composable
private fun TicketsTab(objSelectedTicketState: MutableState<AndroidTicketUi?>) {
    val objColors = DefaultWalletColorsProvider()
    val objSelected = objSelectedTicketState.value
    if (objSelected != null) {
        Panel {
            Image(
                painter = painterResource(objSelected.intImageRes),
                contentDescription = objSelected.strTitle,
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                contentScale = ContentScale.Fit
            )
            Line(objSelected.strTitle, fontSize = 22.sp, bolBold = true)
            Line(objSelected.strSubtitle)
            Line(objSelected.strDate, objColors.muted)
            // The ticket payload string is printed as small muted text.
            Line(objSelected.strPayload, objColors.muted, 12.sp)
        }
        WalletButton("Zurück", onClick = ClearSelectedTicketAction(objSelectedTicketState))
        // Returning here keeps the list from being composed under the detail view; the back button
        // clears the selection so the list comes back.
        return
    }
    val objSelectTicket = SelectTicketAction(objSelectedTicketState)
    arrDemoTickets.forEach { objTicket ->
        Row(
            Modifier.fillMaxWidth()
                .background(objColors.panel, RoundedCornerShape(12.dp))
                .clickable { objSelectTicket(objTicket) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Image(
                painter = painterResource(objTicket.intImageRes),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                contentScale = ContentScale.Crop
            )
            Column {
                Line(objTicket.strTitle, bolBold = true)
                Line(objTicket.strSubtitle, objColors.muted, 13.sp)
                Line(objTicket.strDate, objColors.muted, 13.sp)
            }
        }
    }
}

/**
 * Lists the transfer fields that have a value, shows the receive QR when there is one, and puts
 * the transfer controls below.
 */
@Composable
private fun TransferTab(state: AndroidGuestWalletUiState, actions: AndroidGuestWalletActions, intTabState: MutableIntState) {
    val objColors = DefaultWalletColorsProvider()
    // Pairs with an empty value are dropped, so a label is shown only once its value is set.
    val arrFields = listOf(
        "Nachricht: " to state.strTransferMessage,
        "Verfügbar: " to state.strTransferAvailable,
        "Code: " to state.strTransferReceiveCode,
        "Status: " to state.strTransferReceiveStatus,
        "QR-Inhalt: " to state.strTransferReceiveQrPayload,
        "Richtung: " to state.strTransferDirection,
        "Transferbetrag: " to state.strTransferAmount,
        "Empfänger: " to state.strTransferPendingRecipientDeviceID,
        "Betrag: " to state.strTransferPendingAmount
    ).filter { it.second.isNotEmpty() }
    Panel {
        if (state.strTransferReceiveQrPayload.isNotEmpty()) {
            TransferQr(state.strTransferReceiveQrPayload)
        }
        arrFields.forEach { (strLabel, strValue) -> Line(strLabel + strValue) }
        if (state.bolTransferBusy) {
            Line("Bitte warten…", objColors.amber)
        }
        // Shown only when all nine values are empty and no request is running; a running request
        // shows the wait line instead.
        if (arrFields.isEmpty() && !state.bolTransferBusy) {
            Line("Kein Transfer aktiv", objColors.muted)
        }
    }
    TransferControls(actions, intTabState)
}

/** The receive QR: zxing's smallest matrix (one cell per module, quiet zone included), scaled up. */
@Composable
private fun TransferQr(strPayload: String) {
    // Keyed on the payload, so the matrix is encoded again only when the payload string changes,
    // not on every recomposition.
    val objMatrix = remember(strPayload) { QRCodeWriter().encode(strPayload, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(Modifier.size(220.dp).background(Color.White)) {
        // The canvas is square, so one cell size serves both axes: a matrix 25 modules wide on a
        // 220-pixel-wide canvas gives cells 8.8 pixels wide.
        val fltCell = size.width / objMatrix.width
        for (intY in 0 until objMatrix.height) {
            for (intX in 0 until objMatrix.width) {
                if (objMatrix.get(intX, intY)) {
                    drawRect(Color.Black, Offset(intX * fltCell, intY * fltCell), Size(fltCell, fltCell))
                }
            }
        }
    }
}

/** The transfer flow's controls: every callback is wired, and all buttons are always shown. */
@Composable
private fun TransferControls(actions: AndroidGuestWalletActions, intTabState: MutableIntState) {
    Panel {
        Line("Empfangen", bolBold = true)
        ButtonRow {
            WalletButton("Empfangen starten") { actions.onStartTransferReceive() }
            WalletButton("Status prüfen") { actions.onRefreshTransferReceive() }
        }
        ButtonRow {
            WalletButton("Neuer QR") { actions.onRotateTransferReceiveQr() }
            WalletButton("Empfang abbrechen", bolSelected = false) { actions.onCancelTransferReceive() }
        }
        Line("Senden", bolBold = true)
        ButtonRow {
            // The send button always starts a scan for a fixed 500 cents, and its label is
            // formatted from the same value.
            WalletButton("Senden " + DemoCheckoutPolicy.formatEuro(500)) { actions.onStartTransferSendScan(500) }
            WalletButton("Senden bestätigen") { actions.onConfirmTransfer() }
        }
        ButtonRow {
            WalletButton("Senden verwerfen", bolSelected = false) { actions.onClearTransferSend() }
            WalletButton("Fertig", onClick = FinishTransferAction(actions, intTabState))
        }
    }
}

/**
 * Each setting shows its current value from state and changes only through actions; toggle buttons
 * send the inverse of the value they read.
 */
@Composable
private fun SettingsTab(state: AndroidGuestWalletUiState, actions: AndroidGuestWalletActions) {
    val objColors = DefaultWalletColorsProvider()
    val objBleSend = BleSendImmediatelyAction(actions)
    val objThemeChanged = ThemeModeChangedAction(actions)
    Panel {
        Line("NFC-Modus: " + state.strNfcMode)
        ButtonRow {
            // Selection compares state against the store constants, so a mode matching neither
            // constant leaves both buttons unselected.
            WalletButton("JSON", bolSelected = state.strNfcMode == DeviceStore.STR_NFC_MODE_JSON) {
                actions.onNfcModeChanged(DeviceStore.STR_NFC_MODE_JSON)
            }
            WalletButton("PMB1 binär", bolSelected = state.strNfcMode == DeviceStore.STR_NFC_MODE_BINARY) {
                actions.onNfcModeChanged(DeviceStore.STR_NFC_MODE_BINARY)
            }
        }
    }
    Panel {
        Line("Zahlstart: " + state.strPaymentStartMode)
        ButtonRow {
            WalletButton(
                "Double Tap",
                bolSelected = state.strPaymentStartMode == DeviceStore.STR_PAYMENT_START_MODE_DOUBLE_TAP,
                onClick = DoubleTapModeAction(actions)
            )
            WalletButton(
                "QR & Tap",
                bolSelected = state.strPaymentStartMode == DeviceStore.STR_PAYMENT_START_MODE_QR_TAP,
                onClick = QrTapModeAction(actions)
            )
            WalletButton(
                "QR & BLE",
                bolSelected = state.strPaymentStartMode == DeviceStore.STR_PAYMENT_START_MODE_QR_BLE,
                onClick = QrBleModeAction(actions)
            )
        }
        WalletButton("BLE sofort senden: " + onOff(state.bolBleSendImmediatelyAfterApproval)) {
            objBleSend(!state.bolBleSendImmediatelyAfterApproval)
        }
    }
    Panel {
        Line("RSSI-Schwelle: ${state.intBleReadyRssiThresholdDBm} dBm")
        ButtonRow {
            // The RSSI and stability actions get the current state as well as the callbacks.
            WalletButton("RSSI -", onClick = RssiDecreaseAction(actions, state))
            WalletButton("RSSI +", onClick = RssiIncreaseAction(actions, state))
        }
        Line("Stabil: ${state.intBleReadyStableMillis} ms")
        ButtonRow {
            WalletButton("Stabil -", onClick = StableMillisDecreaseAction(actions, state))
            WalletButton("Stabil +", onClick = StableMillisIncreaseAction(actions, state))
        }
    }
    WalletButton("Dunkles Design: " + onOff(state.bolDarkMode)) { objThemeChanged(!state.bolDarkMode) }
    WalletButton("Wallet einrichten", onClick = SetupWalletAction(actions))
    Line(state.strBuildSummary, objColors.muted, 12.sp)
}

/**
 * Turns a flag into the German on or off word used in the toggle labels.
 */
private fun onOff(bolValue: Boolean): String = if (bolValue) "an" else "aus"

@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(DefaultWalletColorsProvider().panel, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}

@Composable
private fun ButtonRow(content: @Composable RowScope.() -> Unit) {
    // Each row scrolls sideways with its own scroll state, so a row wider than the screen can be
    // scrolled instead of being squeezed.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

@Composable
private fun Line(
    strText: String,
    objColor: Color = DefaultWalletColorsProvider().text,
    fontSize: TextUnit = 15.sp,
    bolBold: Boolean = false
) {
    // A null weight keeps the font weight the Text would have without it, so only bold is set
    // explicitly.
    Text(strText, color = objColor, fontSize = fontSize, fontWeight = if (bolBold) FontWeight.Bold else null)
}

/**
 * Accent-filled when bolSelected (the default); otherwise a quieter field-coloured button,
 * used for the inactive choice of a mode and for cancel-type actions.
 */
@Composable
private fun WalletButton(
    strText: String,
    modifier: Modifier = Modifier,
    bolSelected: Boolean = true,
    onClick: () -> Unit
) {
    val objColors = DefaultWalletColorsProvider()
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (bolSelected) objColors.accent else objColors.field,
            contentColor = if (bolSelected) objColors.background else objColors.text
        )
    ) { Text(strText) }
}
