/*
 * Builds the app's root navigation. It reads stored settings to choose between the setup flow and
 * the dashboard, keeps one Navigation 3 back stack, and shows that stack inside a navigation rail
 * in landscape or a bottom bar in portrait. A biometric lock overlay sits above everything, and a
 * lifecycle observer turns it back on after the app has been stopped longer than a stored timeout.
 * Back presses arrive through the Compose BackHandler, the MainActivity.onSystemBackPressed hook
 * and NavDisplay's onBack, and each pops one entry only while more than one remains.
 * MainNavigation supplies a fresh navigation event dispatcher owner to AppNavigation.
 */
package com.solreza.homeagent

import android.content.res.Configuration
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.service.HomeAgentScheduler
import com.solreza.homeagent.ui.screens.ader.AderScreen
import com.solreza.homeagent.ui.screens.bills.BillsScreen
import com.solreza.homeagent.ui.screens.dashboard.DashboardScreen
import com.solreza.homeagent.ui.screens.expenses.ExpensesScreen
import com.solreza.homeagent.ui.screens.lock.BiometricLockScreen
import com.solreza.homeagent.ui.screens.lock.canAuthenticate
import com.solreza.homeagent.ui.screens.settings.SettingsScreen
import com.solreza.homeagent.ui.screens.setup.SetupScreen
import com.solreza.homeagent.ui.screens.vehicles.VehiclesScreen
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.navigationevent.compose.rememberNavigationEventDispatcherOwner

/**
 * Navigation 3 – NavDisplay-based with a single back stack.
 * A bill highlight event opens BillsKey on top of DashboardKey, keeping standard Home back navigation.
 */
@Composable
fun AppNavigation() {
    val context = LocalContext.current
    // The helper is looked up once and reused across recompositions, so settings reads below don't
    // repeat the lookup.
    val dbHelper = remember { AppDatabaseHelper.getInstance(context) }

    // Read only on first composition; later writes to this setting, such as the one in
    // SetupScreen's callback, do not update this value.
    val setupCompleted = remember {
        dbHelper.getSetting("setup_completed", "false").toBoolean()
    }
    
    val biometricLockEnabled = remember {
        dbHelper.getSetting("biometric_lock_enabled", "false").toBoolean()
    }

    val isBiometricCapable = remember {
        // The capability check runs only when the lock setting is on, and any Throwable it raises
        // counts as not capable, so the lock then stays off.
        try { if (biometricLockEnabled) canAuthenticate(context) else false } catch (e: Throwable) { false }
    }

    // The app starts locked only when all four hold: lock enabled, setup done, user logged in and
    // device capable.
    var isLocked by remember { 
        mutableStateOf(
            biometricLockEnabled && setupCompleted && dbHelper.isLoggedIn() && isBiometricCapable
        ) 
    }

    // Zero means no stop has been recorded. elapsedRealtime counts from boot, including deep
    // sleep, and is not moved by wall-clock changes, so the elapsed time cannot go negative.
    var lastStoppedTime by remember { mutableLongStateOf(0L) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Lock again when the app returns after staying in background longer than the configured timeout
    DisposableEffect(lifecycleOwner, biometricLockEnabled, isBiometricCapable) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Records the time the app left the foreground, for comparison on the next
                    // ON_START.
                    lastStoppedTime = SystemClock.elapsedRealtime()
                }
                Lifecycle.Event.ON_START -> {
                    // A start with no recorded stop, such as the first start, never locks.
                    if (lastStoppedTime > 0L && biometricLockEnabled && isBiometricCapable && setupCompleted && dbHelper.isLoggedIn()) {
                        // The stored timeout is in seconds. Example: "30" gives 30000 ms, and text
                        // that isn't a number falls back to 30 s.
                        val timeoutMs = (dbHelper.getSetting("biometric_lock_timeout", "30").toLongOrNull() ?: 30L) * 1000L
                        // Example: stopped at 100000 ms and started at 135000 ms gives 35000,
                        // which is at least 30000, so the overlay is shown again.
                        if (SystemClock.elapsedRealtime() - lastStoppedTime >= timeoutMs) {
                            isLocked = true
                        }
                    }
                    // Cleared after every start, so each timeout check uses only the most recent
                    // stop.
                    lastStoppedTime = 0L
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the effect is disposed or its keys change, so observers
        // never pile up on the lifecycle.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Setup is shown whenever either setup or login is incomplete.
    val startKey: NavKey = if (setupCompleted && dbHelper.isLoggedIn()) DashboardKey else SetupKey

    // The start key seeds the stack only when it is first created; a different start key on a
    // later recomposition does not reset it.
    val backStack = rememberNavBackStack(startKey)
    // The fallback covers an empty stack, for example just after clear() and before the next
    // add().
    val currentKey: NavKey = backStack.lastOrNull() ?: startKey

    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Open the Bills screen on a bill highlight event, keeping Dashboard beneath it for back navigation
    val highlightTarget by HomeAgentScheduler.highlightBillEvent.collectAsState()
    // This effect runs only when the emitted value changes, so emitting the same target twice does
    // not navigate again. Nothing happens before setup and login are complete; the setup flag is
    // read again here, as the wizard may have completed since the start.
    LaunchedEffect(highlightTarget) {
        if (highlightTarget != null && dbHelper.getSetting("setup_completed", "false").toBoolean() && dbHelper.isLoggedIn()) {
            // The stack is rebuilt rather than Bills being pushed, so back from Bills always lands
            // on Dashboard. Example: [Dashboard, Vehicles, Ader] becomes [Dashboard, Bills]; if
            // Bills is already on top nothing changes.
            if (currentKey != BillsKey) {
                backStack.clear()
                backStack.add(DashboardKey)
                backStack.add(BillsKey)
            }
        }
    }

    // Keyed on currentKey so the lambda compares against the current top of the stack. Tapping the
    // screen already shown does nothing, and a key already in the stack is never pushed a second
    // time.
    val navigateTo = remember(currentKey, backStack) {
        { targetKey: NavKey ->
            if (currentKey != targetKey) {
                // indexOf returns the first match. Example: for [Dashboard, Bills, Vehicles],
                // navigateTo(Bills) finds index 1 and pops until the size is 2, leaving
                // [Dashboard, Bills]; navigateTo(Expenses) instead pushes.
                val existingIndex = backStack.indexOf(targetKey)
                if (existingIndex >= 0) {
                    // Pop to the existing screen rather than duplicating it
                    while (backStack.size > existingIndex + 1) {
                        backStack.removeLastOrNull()
                    }
                } else {
                    backStack.add(targetKey)
                }
            }
        }
    }

    // Compose Back (edge swipes)
    BackHandler(enabled = backStack.size > 1) {
        // This handler is disabled when only one entry remains, so the back gesture then reaches
        // the system.
        backStack.removeLastOrNull()
    }

    // System Back hardware button pops the backStack without closing the app while screens remain
    DisposableEffect(backStack.size) {
        // The hook returns true when it popped an entry and false when only one entry is left. It
        // reads backStack.size when called, so it sees the current size even between
        // reassignments.
        MainActivity.onSystemBackPressed = {
            if (backStack.size > 1) {
                backStack.removeLastOrNull()
                true
            } else {
                false
            }
        }
        // The disposer does nothing, so the assigned hook stays in place when this effect is
        // disposed.
        onDispose { }
    }

    // Held as a composable lambda so the same NavDisplay setup can be placed in either layout
    // branch below.
    val renderNavDisplay = @Composable {
        NavDisplay(
            backStack = backStack,
            onBack = {
                if (backStack.size > 1) {
                    backStack.removeLastOrNull()
                }
            },
            entryProvider = entryProvider {
                entry<SetupKey> {
                    // The flag is saved before the stack is replaced by Dashboard alone, so back
                    // cannot return to the wizard.
                    SetupScreen(
                        onSetupComplete = {
                            dbHelper.setSetting("setup_completed", "true")
                            backStack.clear()
                            backStack.add(DashboardKey)
                        }
                    )
                }

                entry<DashboardKey> {
                    DashboardScreen(
                        onBillsClick = { navigateTo(BillsKey) },
                        onVehiclesClick = { navigateTo(VehiclesKey) },
                        onAderClick = { navigateTo(AderKey) },
                        onExpensesClick = { navigateTo(ExpensesKey) },
                        onSettingsClick = { navigateTo(SettingsKey) }
                    )
                }

                entry<BillsKey> {
                    // When Bills is the only entry, back replaces it with Dashboard instead of
                    // emptying the stack; the other screens use the same rule.
                    BillsScreen(
                        onBack = {
                            if (backStack.size > 1) backStack.removeLastOrNull()
                            else {
                                backStack.clear()
                                backStack.add(DashboardKey)
                            }
                        },
                        onVehiclesClick = { navigateTo(VehiclesKey) },
                        onAderClick = { navigateTo(AderKey) }
                    )
                }

                entry<ExpensesKey> {
                    ExpensesScreen(
                        onBack = {
                            if (backStack.size > 1) backStack.removeLastOrNull()
                            else {
                                backStack.clear()
                                backStack.add(DashboardKey)
                            }
                        }
                    )
                }

                entry<VehiclesKey> {
                    VehiclesScreen(
                        onBack = {
                            if (backStack.size > 1) backStack.removeLastOrNull()
                            else {
                                backStack.clear()
                                backStack.add(DashboardKey)
                            }
                        },
                        onBillsClick = { navigateTo(BillsKey) },
                        onAderClick = { navigateTo(AderKey) }
                    )
                }

                entry<AderKey> {
                    AderScreen(
                        onBack = {
                            if (backStack.size > 1) backStack.removeLastOrNull()
                            else {
                                backStack.clear()
                                backStack.add(DashboardKey)
                            }
                        },
                        onBillsClick = { navigateTo(BillsKey) },
                        onVehiclesClick = { navigateTo(VehiclesKey) }
                    )
                }

                entry<SettingsKey> {
                    // Logout and restart both leave only SetupKey on the stack, which also hides
                    // the rail and bottom bar.
                    SettingsScreen(
                        onBack = {
                            if (backStack.size > 1) backStack.removeLastOrNull()
                            else {
                                backStack.clear()
                                backStack.add(DashboardKey)
                            }
                        },
                        onBillsClick = { navigateTo(BillsKey) },
                        onVehiclesClick = { navigateTo(VehiclesKey) },
                        onAderClick = { navigateTo(AderKey) },
                        onLogout = {
                            backStack.clear()
                            backStack.add(SetupKey)
                        },
                        onRestartSetup = {
                            backStack.clear()
                            backStack.add(SetupKey)
                        }
                    )
                }

                entry<AdminKey> {
                    // AdminKey shows the same SettingsScreen with the same callbacks. No rail or
                    // bar item tests for AdminKey, so no item appears selected while it is on top.
                    SettingsScreen(
                        onBack = {
                            if (backStack.size > 1) backStack.removeLastOrNull()
                            else {
                                backStack.clear()
                                backStack.add(DashboardKey)
                            }
                        },
                        onBillsClick = { navigateTo(BillsKey) },
                        onVehiclesClick = { navigateTo(VehiclesKey) },
                        onAderClick = { navigateTo(AderKey) },
                        onLogout = {
                            backStack.clear()
                            backStack.add(SetupKey)
                        },
                        onRestartSetup = {
                            backStack.clear()
                            backStack.add(SetupKey)
                        }
                    )
                }
            }
        )
    }

    // Placing everything in one Box lets the lock screen, drawn last, cover both layouts.
    Box(modifier = Modifier.fillMaxSize()) {
        if (isLandscape) {
            // Side Navigation Rail for Landscape mode
            Row(modifier = Modifier.fillMaxSize()) {
                // The rail is hidden while the setup screen is on top.
                if (currentKey != SetupKey) {
                    NavigationRail(
                        modifier = Modifier.fillMaxHeight(),
                        containerColor = MaterialTheme.colorScheme.surfaceContainer
                    ) {
                        Spacer(modifier = Modifier.height(8.dp))
                        NavigationRailItem(
                            selected = currentKey == DashboardKey,
                            onClick = { navigateTo(DashboardKey) },
                            icon = { NavIconWithTooltip("Home") { Icon(Icons.Default.Dashboard, "Home") } }
                        )
                        NavigationRailItem(
                            selected = currentKey == BillsKey,
                            onClick = { navigateTo(BillsKey) },
                            icon = { NavIconWithTooltip("Bollette") { Icon(Icons.Default.ElectricBolt, "Bollette") } }
                        )
                        NavigationRailItem(
                            selected = currentKey == ExpensesKey,
                            onClick = { navigateTo(ExpensesKey) },
                            icon = { NavIconWithTooltip("Spese") { Icon(Icons.Default.ReceiptLong, "Spese") } }
                        )
                        NavigationRailItem(
                            selected = currentKey == VehiclesKey,
                            onClick = { navigateTo(VehiclesKey) },
                            icon = { NavIconWithTooltip("Veicoli") { Icon(Icons.Default.DirectionsCar, "Veicoli") } }
                        )
                        NavigationRailItem(
                            selected = currentKey == AderKey,
                            onClick = { navigateTo(AderKey) },
                            icon = { NavIconWithTooltip("AdER") { Icon(Icons.Default.AccountBalance, "AdER") } }
                        )
                        NavigationRailItem(
                            selected = currentKey == SettingsKey,
                            onClick = { navigateTo(SettingsKey) },
                            icon = { NavIconWithTooltip("Impostazioni") { Icon(Icons.Default.AccountCircle, "Impostazioni") } }
                        )
                    }
                }
                // weight(1f) gives the NavDisplay all the width the rail leaves.
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    renderNavDisplay()
                }
            }
        } else {
            // Bottom Navigation Bar for Portrait mode
            Scaffold(
                bottomBar = {
                    if (currentKey != SetupKey) {
                        // The bottom bar is built only for non-setup screens, so innerPadding has
                        // no bottom bar height during setup.
                        NavigationBar {
                            NavigationBarItem(
                                selected = currentKey == DashboardKey,
                                onClick = { navigateTo(DashboardKey) },
                                icon = { NavIconWithTooltip("Home") { Icon(Icons.Default.Dashboard, "Home") } }
                            )
                            NavigationBarItem(
                                selected = currentKey == BillsKey,
                                onClick = { navigateTo(BillsKey) },
                                icon = { NavIconWithTooltip("Bollette") { Icon(Icons.Default.ElectricBolt, "Bollette") } }
                            )
                            NavigationBarItem(
                                selected = currentKey == ExpensesKey,
                                onClick = { navigateTo(ExpensesKey) },
                                icon = { NavIconWithTooltip("Spese") { Icon(Icons.Default.ReceiptLong, "Spese") } }
                            )
                            NavigationBarItem(
                                selected = currentKey == VehiclesKey,
                                onClick = { navigateTo(VehiclesKey) },
                                icon = { NavIconWithTooltip("Veicoli") { Icon(Icons.Default.DirectionsCar, "Veicoli") } }
                            )
                            NavigationBarItem(
                                selected = currentKey == AderKey,
                                onClick = { navigateTo(AderKey) },
                                icon = { NavIconWithTooltip("AdER") { Icon(Icons.Default.AccountBalance, "AdER") } }
                            )
                            NavigationBarItem(
                                selected = currentKey == SettingsKey,
                                onClick = { navigateTo(SettingsKey) },
                                icon = { NavIconWithTooltip("Impostazioni") { Icon(Icons.Default.AccountCircle, "Impostazioni") } }
                            )
                        }
                    }
                },
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { innerPadding ->
                Box(modifier = Modifier.fillMaxSize().padding(bottom = innerPadding.calculateBottomPadding())) {
                    // With contentWindowInsets set to zero and only the bottom padding used, the
                    // content is inset just by the bar's height and not by system bars.
                    renderNavDisplay()
                }
            }
        }

        // Drawn after the navigation content inside the Box, so it covers it. onUnlock clears the
        // flag, and the lifecycle observer can set it again later.
        if (isLocked) {
            BiometricLockScreen(onUnlock = { isLocked = false })
        }
    }
}

/**
 * Wraps a navigation icon in a plain tooltip that shows the title. Each call remembers its own
 * tooltip state, so tooltips on different items are independent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NavIconWithTooltip(title: String, icon: @Composable () -> Unit) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(title) } },
        state = rememberTooltipState()
    ) {
        icon()
    }
}

@Composable
fun MainNavigation() {
    // A dispatcher owner with no parent, remembered across recompositions.
    val owner = rememberNavigationEventDispatcherOwner(parent = null)
    // Everything inside AppNavigation, including NavDisplay and BackHandler, resolves its
    // navigation event dispatcher from this owner.
    CompositionLocalProvider(LocalNavigationEventDispatcherOwner provides owner) {
        AppNavigation()
    }
}
