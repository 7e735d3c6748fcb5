package com.solreza.homeagent

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.sync.SyncEngine
import com.solreza.homeagent.service.HomeAgentScheduler
import com.solreza.homeagent.theme.ThemeManager
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object {
        // Callback to intercept the system Back press. Returns true if the press was
        // handled, false to let the system handle it as usual.
        var onSystemBackPressed: (() -> Boolean)? = null

        // The handler in place before the app's own, read once, so that a recreated activity
        // replaces the crash handler instead of wrapping the previous one.
        private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    /**
     * Registered as a field because registerForActivityResult must be called before the activity
     * is started.
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* handled silently */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Intercept the system Back press: if the registered callback handles it, stop here.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val handledByHost = onSystemBackPressed?.invoke() ?: false
                if (!handledByHost) {
                    // Nothing handled — hand the press over to the system. The callback is
                    // disabled meanwhile so the dispatcher does not re-enter it.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // Crash handler — cattura qualsiasi eccezione non gestita e la mostra sullo schermo
        // The application context, so the handler keeps no activity alive.
        val app = applicationContext
        // The file is written before startActivity so a copy survives if launching CrashActivity
        // fails; errors are swallowed so the previous handler always runs and ends the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("HomeAgentCrash", "FATAL CRASH in thread ${thread.name}: ${throwable.message}", throwable)
            
            // Archivia fisicamente un backup allo storage interno
            try {
                val crashText = "Thread: ${thread.name}\nError: ${throwable.message}\n\n${throwable.stackTraceToString()}"
                File(app.filesDir, "last_crash.txt").writeText(crashText)
                
                val crashIntent = Intent(app, CrashActivity::class.java).apply {
                    putExtra("crash_log", crashText)
                    // CLEAR_TASK only works together with NEW_TASK; the pair replaces the crashed
                    // task with CrashActivity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                app.startActivity(crashIntent)
            } catch (e: Exception) {
                // Ignore
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Each startup step has its own try so one failure does not skip the ones after it.
        try {
            enableEdgeToEdge()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Clean up any persisted monitoring notification and its channel.
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(9001)

            // Notification channels exist only from API 26, so deletion is skipped below it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                nm.deleteNotificationChannel("home_agent_monitor_service")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Richiedi permesso notifiche se non già concesso
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            try {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // ── Background scheduling ──────────────────────────────────────────
        try {
            HomeAgentScheduler.initOnAppLaunch(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // ── FCM token registration ─────────────────────────────────────────
        // At every cold start we read the current FCM token, store it and send it to the backend.
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (token.isNullOrBlank()) return@addOnSuccessListener
                val db = AppDatabaseHelper.getInstance(this)
                db.setSetting("fcm_token", token)
                val serverIp = db.getSetting("server_ip", "homeagent-server.example")
                val serverPort = db.getSetting("server_port", "443")
                // This scope is not tied to the activity, so registration can finish after the
                // activity is destroyed; failures are only logged.
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                    try {
                        SyncEngine(this@MainActivity).registerFcmDevice(serverIp, serverPort, token)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Riconosci deep link da notifica bolletta (es. app aperta tramite tap su notifica)
        handleIntent(intent)

        ThemeManager.init(this)
        setContent {
            app()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this notification intent rather than the
        // launch one.
        setIntent(intent)
        handleIntent(intent)
    }

    // ── Handle tap su notifica bolletta ────────────────────────────────────
    // Espone l'argomento di navigazione alla UI Compose tramite HomeAgentScheduler.
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        val category = intent.getStringExtra("category")
        // Prova item_id (dati), poi bill_id (notification), poi long extra
        val billId: Long? = (intent.getStringExtra("item_id") ?: intent.getStringExtra("bill_id"))?.toLongOrNull()
            ?: intent.getLongExtra("bill_id", -1).takeIf { it > 0 }
        val provider = intent.getStringExtra("provider")
        val dueDate  = intent.getStringExtra("due_date")

        // Accetta intent di categoria "bill", con un bill_id presente o con un provider
        val hasBillPayload = category == "bill" || billId != null || !provider.isNullOrBlank()
        if (!hasBillPayload) {
            return
        }

        HomeAgentScheduler.setHighlightBill(billId, provider, dueDate)
    }
}
