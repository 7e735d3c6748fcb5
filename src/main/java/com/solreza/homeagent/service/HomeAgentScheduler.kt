/*
 * Runs the home agent's scan-and-sync cycle, both from a WorkManager job every three hours
 * (network connected, battery not low) and on demand through triggerNow, with both paths going
 * through runCycle. Each cycle first checks local bills, vehicle deadlines and AdER instalments
 * and posts a reminder for each item due soon, at most once per calendar day, recording each sent
 * reminder as a settings key. It then tests the server and, if reachable, syncs and signals
 * onDataChanged. The persisted scheduler_enabled setting decides at launch whether the job is
 * enqueued or cancelled, and start and stop keep that setting, the job and isRunning in step.
 */
package com.solreza.homeagent.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.solreza.homeagent.MainActivity
import com.solreza.homeagent.R
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.sync.SyncEngine
import com.solreza.homeagent.util.FileUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

object HomeAgentScheduler {
    private const val WORKER_TAG = "home_agent_periodic_worker"
    private const val CHANNEL_LOCAL_ID = "home_agent_alerts"
    private const val CHANNEL_LOCAL_NAME = "Scadenze & Monitor Home Agent"

    // Canale dedicato alle notifiche di sincronizzazione Cloud
    const val CHANNEL_CLOUD_ID = "home_agent_cloud_alerts"
    const val CHANNEL_CLOUD_NAME = "Notifiche Cloud Home Agent"

    /**
     * These three fields live only in memory and reset when the process restarts; runCycle also
     * persists the time and status under last_scheduler_run.
     */
    var lastRunTime = "Mai"
        private set
    var lastRunStatus = "In attesa"
        private set
    var isRunning = false
        private set

    /**
     * runCycle calls tryEmit, which never suspends. The single buffer slot lets one change event
     * wait for a slow collector, and with no collectors the event is simply dropped.
     */
    val onDataChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * The timestamp makes two requests for the same bill unequal. Without it, the StateFlow would
     * treat them as equal and swallow the second request.
     */
    data class BillHighlightTarget(
        val billId: Long? = null,
        val provider: String? = null,
        val dueDate: String? = null,
        val timestamp: Long = System.currentTimeMillis()
    )
    val highlightBillEvent = MutableStateFlow<BillHighlightTarget?>(null)

    fun setHighlightBill(billId: Long?, provider: String?, dueDate: String?) {
        highlightBillEvent.value = BillHighlightTarget(billId, provider, dueDate)
    }

    fun clearHighlightBill() {
        highlightBillEvent.value = null
    }

    /**
     * A missing setting falls back to "true", so the scheduler is on by default; only a stored
     * "true" (in any case) counts as enabled.
     */
    fun isEnabled(context: Context): Boolean {
        val dbHelper = AppDatabaseHelper.getInstance(context)
        val stored = dbHelper.getSetting("scheduler_enabled", "true")
        return stored.toBoolean()
    }

    /**
     * The channels are created before anything else, so notifications posted by a run started here
     * always have a channel.
     */
    fun initOnAppLaunch(context: Context) {
        createNotificationChannels(context)
        if (isEnabled(context)) {
            start(context)
        } else {
            stop(context)
        }
    }

    fun start(context: Context) {
        createNotificationChannels(context)
        val dbHelper = AppDatabaseHelper.getInstance(context)
        // The flag is persisted first, so initOnAppLaunch re-enqueues the job on the next launch.
        dbHelper.setSetting("scheduler_enabled", "true")
        isRunning = true

        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            // Esecuzione periodica ogni 3 ore
            val periodicWorkRequest = PeriodicWorkRequestBuilder<HomeAgentWorker>(3, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // The unique name with UPDATE means repeated calls update the one existing job instead
            // of adding parallel ones.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORKER_TAG,
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicWorkRequest
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With a null context, only the in-memory flag changes: the persisted setting and the
     * WorkManager job stay as they were.
     */
    fun stop(context: Context? = null) {
        if (context != null) {
            try {
                val dbHelper = AppDatabaseHelper.getInstance(context)
                dbHelper.setSetting("scheduler_enabled", "false")
                WorkManager.getInstance(context).cancelUniqueWork(WORKER_TAG)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        isRunning = false
    }

    /**
     * Esegue un singolo ciclo di scansione (Email + Promemoria Locali).
     */
    suspend fun triggerNow(context: Context): Result<String> = withContext(Dispatchers.IO) {
        // runCycle catches its own exceptions and records them in lastRunStatus. This catch
        // therefore mostly sees failures from channel creation, and a success result can still
        // carry an "Errore" status.
        try {
            createNotificationChannels(context)
            runCycle(context, isBackground = false)
            Result.success("Scansione e monitor completati: $lastRunStatus")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * isBackground defaults to false, which adds the 30-day email rescan. Passing true skips the
     * rescan, leaving only local deadline checks and syncAll.
     */
    internal suspend fun runCycle(context: Context, isBackground: Boolean = false) {
        // lastRunTime is set before any work, so it advances even when the cycle then fails.
        val timestamp = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY).format(Date())
        lastRunTime = timestamp
        val dbHelper = AppDatabaseHelper.getInstance(context)
        val syncEngine = SyncEngine(context)
        // The host and port come from settings on every run, so changes take effect on the next
        // cycle without restarting the job.
        val serverIp = dbHelper.getSetting("server_ip", "server.example")
        val serverPort = dbHelper.getSetting("server_port", "443")

        var status = ""
        try {
            // 1. Controlla promemoria locali di scadenza (Bollette, Bollo, Assicurazione, Revisione, Rate AdER)
            checkLocalDeadlinesAndNotify(context, dbHelper)

            // 2. Prova a sincronizzare con il Backend Cloud
            val isReachable = syncEngine.testConnection(serverIp, serverPort)
            // Local reminders are posted before this check, so deadlines are still notified when
            // the server is offline.
            if (isReachable) {
                // Scansione storica delle e-mail solo nelle esecuzioni non in background
                if (!isBackground) {
                    // A failed rescan is swallowed on purpose, so that syncAll still runs.
                    try {
                        syncEngine.rescanHistoricalEmails(
                            serverIp = serverIp,
                            port = serverPort,
                            days = 30
                        )
                    } catch (e: Exception) {
                        // Errore ignorato
                    }
                }

                val syncResult = syncEngine.syncAll(serverIp, serverPort)
                syncResult.onSuccess { summary ->
                    status = "Cloud Sync completato (${summary.billsCount} bollette, ${summary.vehiclesCount} veicoli, ${summary.aderRateCount} rate)"
                    // Notifica gli osservatori che i dati sono stati aggiornati
                    onDataChanged.tryEmit(Unit)
                }.onFailure { error ->
                    status = "Cloud Sync parziale: ${error.localizedMessage}"
                }
            } else {
                status = "Server Cloud AWS non raggiungibile ($serverIp:$serverPort)"
            }

            // The status is persisted only when no exception escapes. After an error,
            // last_scheduler_run keeps the previous run's entry while lastRunStatus shows the
            // error.
            lastRunStatus = status
            dbHelper.setSetting("last_scheduler_run", "$timestamp ($status)")
        } catch (e: Exception) {
            lastRunStatus = "Errore: ${e.localizedMessage}"
            e.printStackTrace()
        }
    }

    /**
     * The three sections run in order, and each item sits in its own try, so a bad date or a
     * failed notification skips only that item.
     */
    private fun checkLocalDeadlinesAndNotify(context: Context, dbHelper: AppDatabaseHelper) {
        try {
            val sdfISO = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
            val todayCal = Calendar.getInstance()
            val todayStr = sdfISO.format(todayCal.time)

            // A. Controlla Bollette in scadenza nei prossimi 3 giorni
            val bills = dbHelper.getAllBills()
            bills.filter { !it.isPaid }.forEach { bill ->
                try {
                    // Dates must be yyyy-MM-dd; anything else throws and the bill is skipped
                    // silently.
                    val dueDate = sdfISO.parse(bill.dueDate)
                    if (dueDate != null) {
                        // The due date parses to local midnight, while "today" includes the
                        // current time. So a bill due today gives a small negative diff that
                        // truncates to 0 and still qualifies.
                        val diff = dueDate.time - todayCal.timeInMillis
                        // Integer division truncates toward zero. Example: at 10:00, a bill due
                        // three days later is 2 days 14 hours away, so daysLeft is 2. Anything
                        // overdue by more than a day is negative and falls outside the window.
                        val daysLeft = (diff / (1000L * 60L * 60L * 24L)).toInt()

                        // Notifica solo se scade entro 3 giorni
                        if (daysLeft in 0..3) {
                            // The key includes today's date, so a bill still in the window is
                            // reminded again each day, but not on every three-hourly run of the
                            // same day.
                            val notifKey = "notif_bill_${bill.id}_$todayStr"
                            if (dbHelper.getSetting(notifKey, "") != "sent") {
                                // The bill's server id is preferred for the highlight extra, with
                                // the local id as fallback. The notification id is offset by 1000
                                // from the local id.
                                showNotification(
                                    context = context,
                                    id = (bill.id + 1000).toInt(),
                                    title = "⚠️ Bolletta in scadenza: ${bill.provider}",
                                    text = "Importo ${FileUtils.formatEuro(bill.amount)} in scadenza il ${FileUtils.formatDateItalian(bill.dueDate)} ($daysLeft gg rimasti).",
                                    category = "bill",
                                    itemId = bill.id.toString(),
                                    billId = bill.serverId ?: bill.id,
                                    provider = bill.provider,
                                    dueDate = bill.dueDate
                                )
                                // The key is saved only after showNotification returns, so a
                                // failed post is retried on the next run.
                                dbHelper.setSetting(notifKey, "sent")
                            }
                        }
                    }
                } catch (e: Exception) { }
            }

            // B. Controlla Scadenze Veicoli (Bollo, Assicurazione, Revisione) a soglia di 15 giorni
            // Ten ids per vehicle, so the deadlines of vehicles with consecutive ids never share one.
            val vehicles = dbHelper.getAllVehicles()
            // Each vehicle produces up to three independent checks, one per deadline, each with
            // its own id and dedup key. For example, an id hashing to 4 gets 2041, 2042 and 2043.
            vehicles.forEach { vehicle ->
                // Bollo / Road Tax
                checkVehicleDeadline(context, dbHelper, todayStr, vehicle.name, "Bollo", vehicle.roadTaxDueDate, 15, vehicle.id.hashCode() * 10 + 2001)
                // Assicurazione
                checkVehicleDeadline(context, dbHelper, todayStr, vehicle.name, "Assicurazione", vehicle.insuranceDueDate, 15, vehicle.id.hashCode() * 10 + 2002)
                // Revisione / Ispezione
                checkVehicleDeadline(context, dbHelper, todayStr, vehicle.name, "Revisione", vehicle.inspectionDueDate, 15, vehicle.id.hashCode() * 10 + 2003)
            }

            // C. Controlla Rate AdER in scadenza nei prossimi 7 giorni
            val aderList = dbHelper.getAllRate()
            // Instalments are skipped only when stato is SALDATA, in any case.
            aderList.filter { !it.stato.equals("SALDATA", ignoreCase = true) }.forEach { ader ->
                try {
                    val dScad = sdfISO.parse(ader.dataScadenza)
                    if (dScad != null) {
                        val diff = dScad.time - todayCal.timeInMillis
                        val daysLeft = (diff / (1000L * 60L * 60L * 24L)).toInt()

                        // The window is 0 to 7 days inclusive, wider than the bills' 0 to 3.
                        if (daysLeft in 0 until 8) {
                            val notifKey = "notif_ader_${ader.id}_$todayStr"
                            if (dbHelper.getSetting(notifKey, "") != "sent") {
                                val numRata = ader.numeroRata
                                val totRate = ader.totaleRate

                                try {
                                    // The default "general" category and no bill extras are passed
                                    // here, so tapping this reminder opens MainActivity without a
                                    // highlight target.
                                    showNotification(
                                        context = context,
                                        id = (ader.id + 5000).toInt(),
                                        title = "🏛️ Rata AdER in scadenza",
                                        text = "Rata $numRata/$totRate (${FileUtils.formatEuro(ader.importo)}) in scadenza il ${FileUtils.formatDateItalian(ader.dataScadenza)}."
                                    )

                                    try {
                                        // The key is written only after a successful post; a
                                        // failed write just allows a repeat reminder later that
                                        // day.
                                        dbHelper.setSetting(notifKey, "sent")
                                    } catch (e: Exception) { }
                                } catch (e: Exception) { }
                            }
                        }
                    }
                } catch (e: Exception) { }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkVehicleDeadline(
        context: Context,
        dbHelper: AppDatabaseHelper,
        todayStr: String,
        vehicleName: String,
        deadlineType: String,
        dateStr: String?,
        thresholdDays: Int,
        notifId: Int
    ) {
        // A vehicle without a given deadline is skipped before any parsing.
        if (dateStr.isNullOrBlank()) return
        try {
            val sdfISO = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
            val todayCal = Calendar.getInstance()
            val dDue = sdfISO.parse(dateStr) ?: return
            val diff = dDue.time - todayCal.timeInMillis
            // This uses the same truncating day count as the bills. With a threshold of 15, a
            // deadline is reported from 15 days out down to the due day itself.
            val daysLeft = (diff / (1000L * 60L * 60L * 24L)).toInt()

            // The dedup key is built from notifId rather than the vehicle, so it is unique per
            // vehicle and deadline type as long as the ids are.
            if (daysLeft in 0..thresholdDays) {
                // Evita notifiche duplicate nello stesso giorno
                val notifKey = "notif_veh_${notifId}_$todayStr"
                if (dbHelper.getSetting(notifKey, "") != "sent") {
                    showNotification(
                        context = context,
                        id = notifId,
                        title = "🚗 Scadenza $deadlineType - $vehicleName",
                        text = "$deadlineType del veicolo $vehicleName in scadenza il ${FileUtils.formatDateItalian(dateStr)} ($daysLeft gg rimasti)."
                    )
                    dbHelper.setSetting(notifKey, "sent")
                }
            }
        } catch (e: Exception) { }
    }

    private fun showNotification(context: Context, id: Int, title: String, text: String, category: String = "general", itemId: String? = null, billId: Long? = null, provider: String? = null, dueDate: String? = null) {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance receives the extras
        // instead of a new one being stacked. bill_id is sent as a string.
        val intent = Intent(context, com.solreza.homeagent.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("category", category)
            itemId?.let { putExtra("item_id", it) }
            billId?.let { putExtra("bill_id", it.toString()) }
            provider?.let { putExtra("provider", it) }
            dueDate?.let { putExtra("due_date", it) }
        }
        
        // The notification id doubles as the request code, giving each reminder its own
        // PendingIntent. UPDATE_CURRENT refreshes the extras when the same id is reused.
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Every reminder from this file goes to the local channel. The cloud channel is only
        // created here.
        val builder = NotificationCompat.Builder(context, CHANNEL_LOCAL_ID)
            .setSmallIcon(R.drawable.ic_notification_piggy)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        manager.notify(id, builder.build())
    }

    fun createNotificationChannels(context: Context) {
        // Channels exist only from Android 8.0; on older versions the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            val rawUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
            val attributes = android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build()

            // Canale Cloud dedicato alle notifiche di sincronizzazione Cloud
            val cloudChannel = NotificationChannel(
                CHANNEL_CLOUD_ID,
                CHANNEL_CLOUD_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifiche istantanee da Home Agent Cloud per nuove bollette e pagamenti"
                enableLights(true)
                enableVibration(true)
                setSound(rawUri, attributes)
            }
            // Creating an existing channel again is harmless. Android keeps the sound and
            // importance set the first time, so changes to them here reach only fresh installs.
            manager.createNotificationChannel(cloudChannel)

            // Canale Locale per i monitor di scadenza
            val localChannel = NotificationChannel(
                CHANNEL_LOCAL_ID,
                CHANNEL_LOCAL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Promemoria per bollette e scadenze in scadenza"
                enableLights(true)
                enableVibration(true)
                setSound(rawUri, attributes)
            }
            // Both channels share the same default notification sound and event-usage attributes.
            manager.createNotificationChannel(localChannel)
        }
    }
}
