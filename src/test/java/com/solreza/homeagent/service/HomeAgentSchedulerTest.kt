/*
 * Runs the scheduler's check cycle on a fresh database, once directly through triggerNow and once
 * through a HomeAgentWorker built as WorkManager would build it. The posted notifications are read
 * through Robolectric's shadow. The server settings point at a local port with nothing listening,
 * so the cloud part of each cycle fails while the local deadline checks still notify. The second
 * test also follows the unique periodic work from enqueued to cancelled when the scheduler setting
 * is turned off.
 */
package com.solreza.homeagent.service

import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solreza.homeagent.TestSupport
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.model.Vehicle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HomeAgentSchedulerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabaseHelper

    @Before
    fun setUp() {
        db = TestSupport.freshDatabase(context)
        TestSupport.startManifestProviders()
        // No server: the cycle's cloud part finds it unreachable.
        db.setSetting("server_ip", "127.0.0.1")
        // Opening a ServerSocket on port 0 gets a free port from the system; closing it at once
        // leaves that port with no listener.
        db.setSetting("server_port", ServerSocket(0).use { it.localPort }.toString())
    }

    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun triggerNowNotifiesEachDeadlineOnceADay() = runBlocking {
        val today = LocalDate.now()
        // Four deadlines fall near enough to notify: this bill in 2 days, the insurance and the
        // road tax in 10, and the instalment in 5; the bill at 20 days is expected to stay silent.
        val billId = db.insertOrUpdateBill(Bill(provider = "Enel", amount = 50.0, dueDate = today.plusDays(2).toString()))
        db.insertOrUpdateBill(Bill(provider = "Lontana", amount = 9.0, dueDate = today.plusDays(20).toString()))
        db.insertOrUpdateVehicle(Vehicle(id = "v1", name = "Panda", plate = "AB123CD", insuranceDueDate = today.plusDays(10).toString()))
        // The next id's road tax, on the same day: a notification of its own.
        db.insertOrUpdateVehicle(Vehicle(id = "v2", name = "Punto", plate = "EF456GH", roadTaxDueDate = today.plusDays(10).toString()))
        db.insertOrUpdateRata(RataAder(cartellaId = "C1", numeroRata = 3, dataScadenza = today.plusDays(5).toString(), importo = 70.0))

        assertTrue(HomeAgentScheduler.triggerNow(context).isSuccess)
        val posted = notifications()
        assertEquals(4, posted.size)
        val billNotification = posted.first { it.extras.getString("android.title")!!.contains("Enel") }
        // Tapping the bill notification opens an intent that names the category and the bill's
        // local id as strings.
        val tap = shadowOf(billNotification.contentIntent).savedIntent
        assertEquals("bill" to billId.toString(), tap.getStringExtra("category") to tap.getStringExtra("bill_id"))
        // The unreachable server shows up in the run's status text.
        assertTrue(HomeAgentScheduler.lastRunStatus.contains("non raggiungibile"))

        // A second run on the same day posts nothing new.
        HomeAgentScheduler.triggerNow(context)
        assertEquals(4, notifications().size)
    }

    @Test
    fun theWorkerRunsACycleAndDisablingCancelsThePeriodicWork() {
        val workManager = WorkManager.getInstance(context)
        HomeAgentScheduler.initOnAppLaunch(context)
        // initOnAppLaunch enqueues periodic work under this unique name.
        val enqueued = workManager.getWorkInfosForUniqueWork("home_agent_periodic_worker").get()
        assertEquals(WorkInfo.State.ENQUEUED, enqueued.single().state)

        db.insertOrUpdateBill(Bill(provider = "Gas", amount = 20.0, dueDate = LocalDate.now().plusDays(1).toString()))
        // The worker as WorkManager builds it when the periodic work comes due.
        val impl = WorkManagerImpl.getInstance(context)
        // Run attempt count 1 and generation 0; the two lambdas, for progress and foreground
        // updates, complete at once.
        val params = WorkerParameters(enqueued.single().id, Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            impl.configuration.executor, Dispatchers.Default, impl.workTaskExecutor, impl.configuration.workerFactory,
            { _, _, _ -> @Suppress("UNCHECKED_CAST") (Futures.immediateVoidFuture() as ListenableFuture<Void>) }, { _, _, _ -> @Suppress("UNCHECKED_CAST") (Futures.immediateVoidFuture() as ListenableFuture<Void>) })
        assertEquals(ListenableWorker.Result.success(), runBlocking { HomeAgentWorker(context, params).doWork() })
        // The bill due tomorrow gives the one notification.
        assertEquals(1, notifications().size)

        // With the setting off, a new init cancels the enqueued work.
        db.setSetting("scheduler_enabled", "false")
        HomeAgentScheduler.initOnAppLaunch(context)
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("home_agent_periodic_worker").get().single().state)
    }
}
