/*
 * Keeps the app's local SQLite store as one process-wide helper. On each getInstance call it may
 * first replace the database file with a bundled seed copy and copy bundled receipt files; only
 * then does it hand out the shared SQLiteOpenHelper. Schema work is split: onCreate makes the base
 * tables, onUpgrade re-runs it, and onOpen, which runs on every open, adds later tables and
 * columns and then calls deduplicateDatabase. The remaining methods read and write bills,
 * recurring payments, vehicles and their payments, cartelle and rate, expenses with items and
 * categories, processed mail ids and a key-value settings table. Most upserts match by local id,
 * then server_id, then a natural key, and update that row or insert one. Most methods catch their
 * own exceptions and return an empty list, a default, false or -1, but the expense and category
 * writers let errors reach the caller.
 */
package com.solreza.homeagent.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.model.CartellaAder
import com.solreza.homeagent.data.model.DashboardSummary
import com.solreza.homeagent.data.model.ExpenseCategory
import com.solreza.homeagent.data.model.ExpenseDetailItem
import com.solreza.homeagent.data.model.ExpenseItem
import com.solreza.homeagent.data.model.ExpensesReport
import com.solreza.homeagent.data.model.GlobalSearchResult
import com.solreza.homeagent.data.model.GoogleOAuthData
import com.solreza.homeagent.data.model.PendingDeletedBill
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.data.model.RecurringPayment
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Extends SQLiteOpenHelper with DATABASE_VERSION, so an opened file whose stored version is lower
 * goes through onUpgrade before onOpen. The constructor only records the name and version; no file
 * is opened until readableDatabase or writableDatabase is first used.
 */
class AppDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "home_agent_mobile.db"
        /**
         * Raising this makes the next open of an older file call onUpgrade. onUpgrade has no
         * per-version steps, and column additions live in onOpen's migration list, so a schema
         * change needs to be added there as well.
         */
        const val DATABASE_VERSION = 5

        /**
         * Volatile so that a helper assigned inside the synchronized block in getInstance is
         * visible to threads that read it on the unsynchronized fast path.
         */
        @Volatile
        private var instance: AppDatabaseHelper? = null

        /**
         * Compared with the seed_version value stored in the home_agent_prefs shared preferences.
         * Bumping it makes the next getInstance delete the on-disk database and copy the bundled
         * asset again, which discards every local row, settings included.
         */
        private const val SEED_VERSION = 4
        /**
         * Decides whether the on-disk database must be replaced by the bundled seed copy. It runs
         * on every getInstance call, before the singleton check, so each call re-checks the file.
         * A reset happens when the file is missing, when the stored seed version is below
         * SEED_VERSION, when the file holds no tables at all, or when that count query fails. An
         * emptied bills table (the last bill deleted, or a logout) keeps the file.
         */
        private fun ensureSeedDatabase(appContext: Context) {
            // getDatabasePath resolves the same path SQLiteOpenHelper later opens for
            // DATABASE_NAME, so the file checked and copied here is the one the helper uses.
            val dbFile = appContext.getDatabasePath(DATABASE_NAME)
            val prefs = appContext.getSharedPreferences("home_agent_prefs", Context.MODE_PRIVATE)
            // A fresh install has no stored value and reads 0, which is below SEED_VERSION and so
            // forces the copy on first launch.
            val installedSeedVersion = prefs.getInt("seed_version", 0)

            // Ripristina il DB dall'asset seed se non esiste, se la versione seed è vecchia o se è vuoto
            var shouldReset = !dbFile.exists() || installedSeedVersion < SEED_VERSION
            if (!shouldReset && dbFile.exists()) {
                // Se la versione corrisponde ma è vuoto, forziamo comunque un reset
                try {
                    // Opened read-only and on its own connection, apart from the helper's, so this
                    // check does not create the file or change its contents.
                    val tempDb = android.database.sqlite.SQLiteDatabase.openDatabase(dbFile.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
                    // sqlite_master lists every table, index, view and trigger. A count of zero
                    // therefore means a file with no schema at all, for example a zero-length
                    // file, which SQLite opens as an empty database.
                    val cursor = tempDb.rawQuery("SELECT count(*) FROM sqlite_master", null)
                    if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
                        shouldReset = true
                    }
                    cursor.close()
                    tempDb.close()
                } catch (e: Exception) {
                    // Any failure to open the file or to count its tables also forces a reset.
                    // This includes an unreadable file.
                    shouldReset = true
                }
            }

            // Reached for any of the reset causes: missing file, old seed version, empty schema or
            // a failed check.
            if (shouldReset) {
                // Elimina il DB esistente e i relativi file WAL/journal
                try {
                    // The WAL, shared-memory and rollback-journal side files are removed together
                    // with the main file, so no side file from the old database stays next to the
                    // freshly copied one.
                    File(dbFile.path + "-wal").delete()
                    File(dbFile.path + "-shm").delete()
                    File(dbFile.path + "-journal").delete()
                    // Delete failures are swallowed. The copy below still overwrites the main
                    // file, because FileOutputStream truncates an existing file before writing.
                    dbFile.delete()
                } catch (e: Exception) {
                }

                // Copia il DB seed dagli asset
                try {
                    // mkdirs covers a first run where the app's databases directory does not exist
                    // yet. It returns false when the directory is already there, which is
                    // harmless.
                    val parent = dbFile.parentFile
                    parent?.mkdirs()
                    // The asset is streamed byte for byte into the database path. Both streams are
                    // closed by use even when the copy throws, so no file handle leaks on failure.
                    appContext.assets.open("home_agent_seed.db").use { input ->
                        FileOutputStream(dbFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    // The version is stored only after the copy completes. If the asset is missing
                    // or the copy throws, the preference keeps its old value and the next
                    // getInstance call tries the reset again.
                    prefs.edit().putInt("seed_version", SEED_VERSION).apply()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Copies every file under the receipts asset folder into filesDir/receipts. A file is
         * skipped when it already exists with content, so a local file of the same name is not
         * overwritten, while a zero-length file left by an interrupted copy is written again on
         * the next call.
         */
        private fun ensureSeedReceipts(appContext: Context) {
            try {
                val rcptDir = File(appContext.filesDir, "receipts")
                rcptDir.mkdirs()
                // assets.list can return null, which ends the method here; an empty array simply
                // makes the loop below do nothing.
                val assetFiles = appContext.assets.list("receipts") ?: return
                for (fname in assetFiles) {
                    val outFile = File(rcptDir, fname)
                    if (!outFile.exists() || outFile.length() == 0L) {
                        // Each file gets its own try, so one failed copy is printed and the loop
                        // goes on with the remaining files.
                        try {
                            appContext.assets.open("receipts/$fname").use { input ->
                                FileOutputStream(outFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Both seed steps run on every call, before the singleton test and outside the lock, so
         * each call does file-system work even when the helper already exists.
         */
        fun getInstance(context: Context): AppDatabaseHelper {
            // The application context is used for the file work and for the helper, so the
            // long-lived singleton never holds an Activity or other short-lived context.
            val appContext = context.applicationContext
            // Prepara il DB copiandolo dall'asset seed se necessario
            ensureSeedDatabase(appContext)
            // Copia le ricevute dagli asset se non presenti
            ensureSeedReceipts(appContext)
            // Double-checked locking: the first read skips the lock once a helper exists, and the
            // second read inside synchronized stops two racing threads from each building their
            // own helper.
            return instance ?: synchronized(this) {
                instance ?: AppDatabaseHelper(appContext).also { instance = it }
            }
        }
    }

    /**
     * SQLiteOpenHelper calls this for each connection before onCreate, onUpgrade or onOpen, which
     * is the point where journal mode and foreign-key enforcement have to be set.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        try {
            // Write-ahead logging lets reads go on while a write is in progress; it is also the
            // reason ensureSeedDatabase removes -wal and -shm files along with the database.
            db.enableWriteAheadLogging()
            // SQLite leaves foreign keys off by default. Turning them on is what makes ON DELETE
            // CASCADE on vehicle_payments and expense_items, and ON DELETE SET NULL on
            // expenses.category_id, take effect.
            db.setForeignKeyConstraintsEnabled(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every statement uses IF NOT EXISTS or INSERT OR IGNORE, so this method can be re-run from
     * onUpgrade against a file that already has data without errors or overwrites. The expense
     * tables and later columns are created in onOpen, which runs after this on every open.
     */
    override fun onCreate(db: SQLiteDatabase) {
        try {
            // synced defaults to 1, so a row written without that column counts as matching the
            // server; local edits such as markBillAsPaid set it to 0. server_id has no UNIQUE
            // constraint, so one bill per server id is kept only by the lookups in
            // insertOrUpdateBill.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS bills (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    server_id INTEGER,
                    provider TEXT NOT NULL,
                    service_type TEXT NOT NULL,
                    reference_period TEXT,
                    amount REAL NOT NULL,
                    due_date TEXT NOT NULL,
                    consumption_details TEXT,
                    invoice_number TEXT,
                    pdf_filename TEXT,
                    receipt_filename TEXT,
                    is_paid INTEGER NOT NULL DEFAULT 0,
                    payment_date TEXT,
                    recurring_payment_id INTEGER,
                    description TEXT,
                    synced INTEGER NOT NULL DEFAULT 1
                );
            """.trimIndent())

            // total_occurrences may be NULL and current_occurrence starts at 0. The text defaults
            // for service_type, frequency and end_type are the same fallbacks
            // getAllRecurringPayments uses when it reads a NULL.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS recurring_payments (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    server_id INTEGER,
                    name TEXT NOT NULL,
                    service_type TEXT NOT NULL DEFAULT 'rateizzazione',
                    amount REAL NOT NULL,
                    first_due_date TEXT NOT NULL,
                    description TEXT,
                    frequency TEXT NOT NULL DEFAULT 'monthly',
                    end_type TEXT NOT NULL DEFAULT 'none',
                    total_occurrences INTEGER,
                    current_occurrence INTEGER NOT NULL DEFAULT 0,
                    end_date TEXT,
                    is_active INTEGER NOT NULL DEFAULT 1,
                    synced INTEGER NOT NULL DEFAULT 1
                );
            """.trimIndent())

            // The key is caller-supplied text rather than an autoincrement number, which is why
            // insertOrUpdateVehicle matches on id and there is no server_id column. The numeric
            // defaults apply only to inserts that omit a column; insertOrUpdateVehicle puts every
            // column.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS vehicles (
                    id TEXT PRIMARY KEY,
                    name TEXT NOT NULL,
                    plate TEXT NOT NULL,
                    current_odometer_km INTEGER NOT NULL DEFAULT 0,
                    last_service_km INTEGER NOT NULL DEFAULT 0,
                    service_interval_km INTEGER NOT NULL DEFAULT 15000,
                    last_service_date TEXT,
                    service_interval_months INTEGER NOT NULL DEFAULT 12,
                    road_tax_due_date TEXT,
                    insurance_due_date TEXT,
                    inspection_due_date TEXT,
                    road_tax_amount REAL NOT NULL DEFAULT 0.0,
                    insurance_amount REAL NOT NULL DEFAULT 0.0,
                    inspection_amount REAL NOT NULL DEFAULT 79.02,
                    service_estimated_amount REAL NOT NULL DEFAULT 250.0,
                    synced INTEGER NOT NULL DEFAULT 1
                );
            """.trimIndent())

            // The foreign key to vehicles(id) is enforced once onConfigure has enabled foreign
            // keys: inserting a payment for a vehicle id with no row then fails, and deleting a
            // vehicle removes its payments.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS vehicle_payments (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    server_id INTEGER,
                    vehicle_id TEXT NOT NULL,
                    payment_type TEXT NOT NULL,
                    amount REAL NOT NULL,
                    payment_date TEXT NOT NULL,
                    km INTEGER,
                    description TEXT,
                    receipt_filename TEXT,
                    synced INTEGER NOT NULL DEFAULT 1,
                    FOREIGN KEY (vehicle_id) REFERENCES vehicles(id) ON DELETE CASCADE
                );
            """.trimIndent())

            // Keyed by the text cartella_id, so insertOrUpdateCartella can rely on
            // CONFLICT_REPLACE on that key instead of looking rows up first.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS ader_cartelle (
                    cartella_id TEXT PRIMARY KEY,
                    descrizione TEXT,
                    ente TEXT,
                    importo_totale REAL NOT NULL DEFAULT 0.0,
                    stato TEXT NOT NULL DEFAULT 'IN_CORSO',
                    due_date TEXT,
                    pagopa_notice_code TEXT,
                    pdf_filename TEXT,
                    ricevuta_filename TEXT,
                    synced INTEGER NOT NULL DEFAULT 1
                );
            """.trimIndent())

            // cartella_id is plain text with no foreign key to ader_cartelle, so rate rows are
            // untouched when their cartella is replaced or renamed. A cartella_id and numero_rata
            // pair is kept single only by insertOrUpdateRata's lookup and by deduplicateDatabase.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS ader_rate (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    server_id INTEGER,
                    cartella_id TEXT NOT NULL,
                    numero_rata INTEGER NOT NULL,
                    totale_rate INTEGER NOT NULL DEFAULT 18,
                    data_scadenza TEXT NOT NULL,
                    importo REAL NOT NULL,
                    stato TEXT NOT NULL DEFAULT 'DA_SALDARE',
                    data_pagamento TEXT,
                    pagopa_notice_code TEXT,
                    ricevuta_filename TEXT,
                    synced INTEGER NOT NULL DEFAULT 1
                );
            """.trimIndent())

            // A key-value table; setSetting replaces the row for an existing key, so each key
            // holds exactly one value.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS settings (
                    key TEXT PRIMARY KEY,
                    value TEXT
                );
            """.trimIndent())

            // Keeps the server_id, provider, due date and amount of bills removed by deleteBill,
            // to be read back with getPendingDeletedBills and cleared row by row with
            // removePendingDeletedBill.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS pending_deleted_bills (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    server_id INTEGER,
                    provider TEXT,
                    due_date TEXT,
                    amount REAL
                );
            """.trimIndent())

            // message_id is the primary key, which lets markEmailProcessed overwrite the entry for
            // a message instead of adding a second one.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS processed_emails (
                    message_id TEXT PRIMARY KEY,
                    internal_date INTEGER,
                    subject TEXT,
                    sender TEXT,
                    status TEXT,
                    processed_at TEXT
                );
            """.trimIndent())

            // Seed default settings
            db.execSQL("INSERT OR IGNORE INTO settings (key, value) VALUES ('server_ip', 'home-agent.example');")
            // INSERT OR IGNORE leaves a key that already has a value untouched, so re-running
            // onCreate from onUpgrade keeps the user's server settings and sync time.
            db.execSQL("INSERT OR IGNORE INTO settings (key, value) VALUES ('server_port', '443');")
            db.execSQL("INSERT OR IGNORE INTO settings (key, value) VALUES ('last_sync_time', 'Pre-caricato');")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * No step depends on oldVersion: the CREATE IF NOT EXISTS statements leave existing tables as
     * they are, and onOpen, which SQLiteOpenHelper calls after onUpgrade, adds newer tables and
     * columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
        // onOpen runs deduplicateDatabase again right after this, so an upgrade deduplicates
        // twice; the second pass finds nothing more to delete.
        deduplicateDatabase(db)
    }

    /**
     * Runs on every open, after onCreate or onUpgrade when either ran, so every step here has to
     * be repeatable: CREATE IF NOT EXISTS for newer tables, settings rewrites limited to legacy
     * values, a category seed only for an empty table, and ALTER TABLE attempts whose failures are
     * ignored. All work goes through db, the connection being opened.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        try {
            // Repeated from onCreate because a file that already exists at the current version
            // skips both onCreate and onUpgrade, yet still needs these two tables.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS pending_deleted_bills (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    server_id INTEGER,
                    provider TEXT,
                    due_date TEXT,
                    amount REAL
                );
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS processed_emails (
                    message_id TEXT PRIMARY KEY,
                    internal_date INTEGER,
                    subject TEXT,
                    sender TEXT,
                    status TEXT,
                    processed_at TEXT
                );
            """.trimIndent())

            // Migrazione degli IP/porte obsoleti verso il server predefinito
            db.execSQL("INSERT OR REPLACE INTO settings (key, value) SELECT 'server_ip', 'home-agent.example' WHERE (SELECT value FROM settings WHERE key = 'server_ip') IN ('devbox.example', '', '192.168.1.74', '203.0.113.10');")
            // These two statements replace server_ip and server_port only when the stored value is
            // one of the listed legacy values, an empty string included. Any other value is left
            // alone, and when the key row is missing the subquery gives NULL, IN is not true and
            // nothing is inserted.
            db.execSQL("INSERT OR REPLACE INTO settings (key, value) SELECT 'server_port', '443' WHERE (SELECT value FROM settings WHERE key = 'server_port') IN ('8080', '', '80');")

            // Creazione delle tabelle spese senza perdere dati
            db.execSQL("CREATE TABLE IF NOT EXISTS expense_categories (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    server_id INTEGER,\n    name TEXT NOT NULL UNIQUE,\n    icon TEXT NOT NULL DEFAULT 'receipt',\n    color TEXT NOT NULL DEFAULT '#3B82F6',\n    is_default INTEGER NOT NULL DEFAULT 0,\n    synced INTEGER NOT NULL DEFAULT 1\n);")
            // category_id is resolved by readers against both expense_categories.id and
            // expense_categories.server_id, which is why every expense query joins that table
            // twice. ON DELETE SET NULL clears it when the local category row it points at is
            // deleted.
            db.execSQL("CREATE TABLE IF NOT EXISTS expenses (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    server_id INTEGER,\n    date TEXT NOT NULL,\n    type TEXT NOT NULL DEFAULT 'SPESA',\n    amount REAL NOT NULL,\n    category_id INTEGER,\n    merchant TEXT,\n    description TEXT,\n    details TEXT,\n    receipt_number TEXT,\n    payment_method TEXT DEFAULT 'Contanti',\n    attachment_filename TEXT,\n    drive_file_id TEXT,\n    drive_web_link TEXT,\n    sync_moneylover INTEGER NOT NULL DEFAULT 1,\n    moneylover_trans_id TEXT,\n    synced INTEGER NOT NULL DEFAULT 1,\n    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n    FOREIGN KEY (category_id) REFERENCES expense_categories(id) ON DELETE SET NULL\n);")
            // With foreign keys on, deleting an expense cascades to its items; deleteExpense also
            // deletes the items itself before removing the expense.
            db.execSQL("CREATE TABLE IF NOT EXISTS expense_items (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    server_id INTEGER,\n    expense_id INTEGER NOT NULL,\n    description TEXT NOT NULL,\n    amount REAL NOT NULL DEFAULT 0.0,\n    FOREIGN KEY (expense_id) REFERENCES expenses(id) ON DELETE CASCADE\n);")

            // Popola categorie predefinite se la tabella è vuota
            try {
                // count starts at -1, so a cursor with no row does not look like an empty table
                // and does not trigger the seed.
                val cursor = db.rawQuery("SELECT COUNT(*) FROM expense_categories", null)
                var count = -1
                cursor.use { if (it.moveToFirst()) count = it.getInt(0) }
                // Only a table with zero rows is seeded. Deleting some defaults while keeping at
                // least one category does not bring them back; deleting every category restores
                // all nine on the next open.
                if (count == 0) {
                    val defaultCats = listOf(
                        Triple("Spese Dentista / Visite Mediche", "medical_services", "#EF4444"),
                        Triple("Alimentari & Spesa", "shopping_cart", "#10B981"),
                        Triple("Ristoranti & Bar", "restaurant", "#F59E0B"),
                        Triple("Shopping & Abbigliamento", "checkroom", "#8B5CF6"),
                        Triple("Casa & Manutenzione", "home", "#3B82F6"),
                        Triple("Trasporti & Carburante", "directions_car", "#6366F1"),
                        Triple("Svago & Viaggi", "flight", "#EC4899"),
                        Triple("Stipendio & Entrate", "payments", "#10B981"),
                        Triple("Altro", "receipt", "#6B7280")
                    )
                    for (cat in defaultCats) {
                        // is_default = 1 makes these sort first in getExpenseCategories. OR IGNORE
                        // skips a name that already exists instead of failing the loop.
                        db.execSQL("INSERT OR IGNORE INTO expense_categories (name, icon, color, is_default, synced) VALUES (?, ?, ?, 1, 1)", arrayOf(cat.first, cat.second, cat.third))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Each ALTER is tried on every open. SQLite has no ADD COLUMN IF NOT EXISTS, so a
            // column that already exists raises an error that the per-statement catch below
            // swallows, and the remaining statements still run.
            val migrations = listOf(
                "ALTER TABLE bills ADD COLUMN drive_file_id TEXT;",
                "ALTER TABLE bills ADD COLUMN drive_web_link TEXT;",
                "ALTER TABLE bills ADD COLUMN receipt_drive_file_id TEXT;",
                "ALTER TABLE bills ADD COLUMN receipt_drive_web_link TEXT;",
                "ALTER TABLE ader_rate ADD COLUMN receipt_drive_file_id TEXT;",
                "ALTER TABLE ader_rate ADD COLUMN receipt_drive_web_link TEXT;",
                "ALTER TABLE vehicle_payments ADD COLUMN receipt_drive_file_id TEXT;",
                "ALTER TABLE vehicle_payments ADD COLUMN receipt_drive_web_link TEXT;",
                "ALTER TABLE expenses ADD COLUMN category_name TEXT;",
                "ALTER TABLE expenses ADD COLUMN payment_method TEXT DEFAULT 'Contanti';"
            )
            for (sql in migrations) {
                try {
                    db.execSQL(sql)
                } catch (e: Exception) {
                    // Colonna già esistente, salta
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Outside the outer try, so deduplication still runs when a schema step above failed; it
        // is passed db because asking for writableDatabase while this connection is still opening
        // would re-enter the open.
        deduplicateDatabase(db)
    }

    /**
     * Removes rows that share a natural key with another row in four tables, inside one
     * transaction: if any statement throws, setTransactionSuccessful is skipped and endTransaction
     * rolls back all four deletes. The default argument is for callers outside the open; onOpen
     * and onUpgrade pass their own db.
     */
    fun deduplicateDatabase(db: SQLiteDatabase = writableDatabase) {
        try {
            db.beginTransaction()
            // Rimuovi rate AdER duplicate mantenendo l'elemento con ID più elevato
            val deleteAderQuery = """
                DELETE FROM ader_rate 
                WHERE id NOT IN (
                    SELECT MAX(id) FROM ader_rate GROUP BY cartella_id, numero_rata
                )
            """.trimIndent()
            // Example: two rows for the same cartella and numero_rata with ids 5 and 9; the group
            // keeps MAX(id) = 9 and deletes 5. The survivor is the latest inserted row, whether or
            // not it carries a server_id.
            db.execSQL(deleteAderQuery)

            // Rimuovi bollette duplicate in base a provider, scadenza (primi 10 caratteri) e costo (arrotondato a 2 decimali)
            // Mantieni quella con server_id valorizzato se presente, altrimenti l'ID più elevato
            val deleteBillsQuery = """
                DELETE FROM bills 
                WHERE id NOT IN (
                    SELECT COALESCE(
                        MAX(CASE WHEN server_id IS NOT NULL THEN id ELSE NULL END),
                        MAX(id)
                    )
                    FROM bills 
                    GROUP BY LOWER(TRIM(provider)), SUBSTR(due_date, 1, 10), ROUND(amount, 2)
                )
            """.trimIndent()
            // Grouping ignores case and surrounding spaces of provider, anything after the first
            // 10 characters of due_date, and amount differences below half a cent. Example: ids 4
            // (server_id set), 7 and 9 (no server_id) in one group: the CASE picks 4, so 7 and 9
            // go; with no server_id in a group COALESCE falls back to MAX(id). Amounts 10.00 and
            // 10.03 round apart and stay, though insertOrUpdateBill's 0.05 window would match
            // them.
            db.execSQL(deleteBillsQuery)

            // Rimuovi pagamenti veicoli duplicati in base a veicolo, data di pagamento, tipo e costo
            val deleteVPaymentsQuery = """
                DELETE FROM vehicle_payments 
                WHERE id NOT IN (
                    SELECT MAX(id) FROM vehicle_payments GROUP BY vehicle_id, payment_date, payment_type, ROUND(amount, 2)
                )
            """.trimIndent()
            // payment_date is compared whole, not cut to the day, so the same day written once
            // with and once without a time part counts as two payments.
            db.execSQL(deleteVPaymentsQuery)

            // Rimuovi pagamenti ricorrenti duplicati in base al nome normalizzato
            val deleteRecurQuery = """
                DELETE FROM recurring_payments 
                WHERE id NOT IN (
                    SELECT COALESCE(
                        MAX(CASE WHEN server_id IS NOT NULL THEN id ELSE NULL END),
                        MAX(id)
                    )
                    FROM recurring_payments 
                    GROUP BY LOWER(TRIM(name))
                )
            """.trimIndent()
            // Grouped by normalised name alone, so two plans with the same name but different
            // amounts or dates collapse into one, preferring a row with a server_id, then the
            // highest id.
            db.execSQL(deleteRecurQuery)

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Rolls back when setTransactionSuccessful was not reached; its own failure is
                // ignored so the method never throws.
                db.endTransaction()
            } catch (ignored: Exception) {}
        }
    }

    /**
     * Drops local bills that carry a server_id and are marked synced but whose server id is not in
     * validServerIds. Bills without a server_id and bills with unsynced local changes are kept. An
     * empty set is treated as no information and deletes nothing.
     */
    fun deleteBillsNotInServerIds(validServerIds: Set<Long>) {
        try {
            if (validServerIds.isNotEmpty()) {
                val localBills = getAllBills()
                for (bill in localBills) {
                    val sid = bill.serverId
                    if (sid != null && bill.synced && !validServerIds.contains(sid)) {
                        // Rows are deleted one by one without a transaction; if a delete throws,
                        // the bills already removed stay removed and the rest are kept.
                        writableDatabase.delete("bills", "id = ?", arrayOf(bill.id.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same rule as deleteBillsNotInServerIds, applied to recurring_payments: only synced rows with
     * a server_id outside a non-empty set are deleted.
     */
    fun deleteRecurringNotInServerIds(validServerIds: Set<Long>) {
        try {
            if (validServerIds.isNotEmpty()) {
                val localRecurs = getAllRecurringPayments()
                for (p in localRecurs) {
                    val sid = p.serverId
                    if (sid != null && p.synced && !validServerIds.contains(sid)) {
                        writableDatabase.delete("recurring_payments", "id = ?", arrayOf(p.id.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- SETTINGS METHODS ---
    fun getSetting(key: String, defaultValue: String = ""): String {
        // Returns defaultValue when the key row is missing, when its value is NULL and when the
        // query fails. A stored empty string is returned as it is, not replaced by the default.
        try {
            val db = readableDatabase
            db.rawQuery("SELECT value FROM settings WHERE key = ?", arrayOf(key)).use { cursor ->
                return if (cursor.moveToFirst()) {
                    cursor.getString(0) ?: defaultValue
                } else defaultValue
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return defaultValue
        }
    }

    /**
     * CONFLICT_REPLACE on the key primary key turns the insert into an upsert. Errors are printed
     * and dropped, so a caller cannot tell whether the value was stored.
     */
    fun setSetting(key: String, value: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put("key", key)
                put("value", value)
            }
            db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- AUTHENTICATION METHODS ---
    fun getUserEmail(): String {
        return getSetting("user_email", "")
    }

    /**
     * Falls back in order: stored user_name if not blank, then the part of user_email before the
     * first '@' with its first character uppercased, then the literal 'Utente'. Example: no name
     * and email 'info.casa@host' gives 'Info.casa'; an email starting with '@' yields an empty
     * string.
     */
    fun getUserName(): String {
        val name = getSetting("user_name", "")
        if (name.isNotBlank()) return name
        val email = getUserEmail()
        if (email.contains("@")) {
            val prefix = email.substringBefore("@")
            return prefix.replaceFirstChar { it.uppercase() }
        }
        return "Utente"
    }

    /**
     * A non-blank email or a non-blank session token is enough; clearUserData blanks both, so this
     * returns false after it.
     */
    fun isLoggedIn(): Boolean {
        return getSetting("user_email", "").isNotBlank() || getSetting("session_token", "").isNotBlank()
    }

    /**
     * Empties eight tables: bills, recurring payments, vehicles, vehicle payments, cartelle, rate,
     * pending deletions and processed mail ids. Expenses, their items and categories are kept, as
     * are settings other than those blanked below.
     */
    fun clearUserData() {
        try {
            // The deletes share one transaction, so either all eight tables are emptied or, if one
            // delete throws, none are; the exception then reaches the outer catch and the settings
            // below are not reset.
            writableDatabase.apply {
                beginTransaction()
                try {
                    delete("bills", null, null)
                    delete("recurring_payments", null, null)
                    delete("vehicles", null, null)
                    delete("vehicle_payments", null, null)
                    delete("ader_cartelle", null, null)
                    delete("ader_rate", null, null)
                    delete("pending_deleted_bills", null, null)
                    delete("processed_emails", null, null)
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
            // Reset settings
            setSetting("session_token", "")
            // The session token above and these settings are blanked rather than deleted, each in
            // its own setSetting call outside the transaction. Clearing google_refresh_token makes
            // getGoogleOAuthCredentials return null afterwards, while the stored client id and
            // secret remain.
            setSetting("user_email", "")
            setSetting("user_name", "")
            setSetting("google_account_email", "")
            setSetting("google_refresh_token", "")
            setSetting("moneylover_email", "")
            setSetting("moneylover_password", "")
            setSetting("last_sync_time", "Mai")
            setSetting("setup_completed", "false")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- BILLS METHODS ---
    fun getAllBills(): List<Bill> {
        // ORDER BY due_date sorts the stored text, which matches date order for values that start
        // with a year-month-day prefix, the format the bill matching code cuts to.
        val list = mutableListOf<Bill>()
        try {
            val db = readableDatabase
            db.rawQuery("SELECT * FROM bills ORDER BY due_date ASC", null).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(cursorToBill(cursor))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Uses the same match as the fallback in insertOrUpdateBill: provider compared
     * case-insensitively after trimming, the first 10 characters of due_date, and amount within
     * 0.05. Example: a stored 'acqua' at 42.00 matches provider ' Acqua ' at 41.97 on the same
     * day, since the gap is 0.03.
     */
    fun billExists(provider: String, dueDate: String, amount: Double): Boolean {
        return try {
            val cleanProvider = provider.trim()
            val cleanDueDate = dueDate.trim().take(10)
            readableDatabase.rawQuery(
                "SELECT id FROM bills WHERE LOWER(TRIM(provider)) = LOWER(TRIM(?)) AND SUBSTR(due_date, 1, 10) = ? AND ABS(amount - ?) < 0.05 LIMIT 1",
                arrayOf(cleanProvider, cleanDueDate, amount.toString())
            ).use { it.moveToFirst() }
        } catch (e: Exception) {
            // A query error is reported as not found, so a caller relying on this may go on to
            // insert.
            false
        }
    }

    /**
     * Finds the target row in three steps and stops at the first hit: the bill's own id when
     * positive, then a row with the same server_id, then a row with the same provider, day and
     * amount within 0.05. It updates that row or inserts a new one and returns the row id, or -1
     * when the insert fails or an exception is caught.
     */
    fun insertOrUpdateBill(bill: Bill): Long {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("provider", bill.provider)
                put("service_type", bill.serviceType)
                put("reference_period", bill.referencePeriod)
                put("amount", bill.amount)
                put("due_date", bill.dueDate)
                put("consumption_details", bill.consumptionDetails)
                put("invoice_number", bill.invoiceNumber)
                put("pdf_filename", bill.pdfFilename)
                put("receipt_filename", bill.receiptFilename)
                put("is_paid", if (bill.isPaid) 1 else 0)
                put("payment_date", bill.paymentDate)
                // recurring_payment_id and description are put only when non-null, so an update
                // leaves stored values in place instead of clearing them. Fields put directly,
                // such as reference_period or payment_date, are overwritten with NULL when the
                // bill has none.
                bill.recurringPaymentId?.let { put("recurring_payment_id", it) }
                bill.description?.let { put("description", it) }
                put("synced", if (bill.synced) 1 else 0)
                // A bill without serverId leaves an existing server_id untouched on update, so a
                // local edit does not detach the row from its server copy.
                bill.serverId?.let { put("server_id", it) }
            }
            
            // An id of 0 or below means the bill has no local row yet, so the lookups below decide
            // between update and insert.
            var existingId: Long? = if (bill.id > 0) bill.id else null
            
            // Check duplicate by serverId
            if (existingId == null && bill.serverId != null) {
                // Only the first matching row is used; if several rows share this server_id the
                // others are left as they are.
                db.rawQuery("SELECT id FROM bills WHERE server_id = ?", arrayOf(bill.serverId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            }
            
            // Check duplicate by provider, due date day, and amount (within €0.05)
            if (existingId == null) {
                val cleanProvider = bill.provider.trim()
                // take(10) keeps the day part, so a value carrying a time after the day and a bare
                // day compare equal, matching the SUBSTR(due_date, 1, 10) on the stored side.
                val cleanDueDate = bill.dueDate.trim().take(10) // YYYY-MM-DD
                // The amount is bound as text; SQLite converts it to a number for the subtraction.
                // Example: stored 42.00 and incoming 42.04 differ by 0.04 and match; incoming
                // 42.10 differs by 0.10 and is inserted as a new bill.
                db.rawQuery(
                    "SELECT id FROM bills WHERE LOWER(TRIM(provider)) = LOWER(TRIM(?)) AND SUBSTR(due_date, 1, 10) = ? AND ABS(amount - ?) < 0.05",
                    arrayOf(cleanProvider, cleanDueDate, bill.amount.toString())
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            }
            
            if (existingId != null) {
                db.update("bills", cv, "id = ?", arrayOf(existingId.toString()))
                return existingId!!
            } else {
                // insert returns -1 when the row cannot be written, and that value becomes the
                // result.
                return db.insert("bills", null, cv)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1L
    }

    /**
     * Marks the bill paid with the given date and sets synced to 0. receipt_filename is written
     * only when one is given, so marking a bill paid again without a receipt keeps the earlier
     * file name.
     */
    fun markBillAsPaid(id: Long, paymentDate: String, receiptFilename: String? = null) {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("is_paid", 1)
                put("payment_date", paymentDate)
                if (receiptFilename != null) put("receipt_filename", receiptFilename)
                put("synced", 0) // Bisogna ri-sincronizzare con il server centrale
            }
            db.update("bills", cv, "id = ?", arrayOf(id.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The identifying values have to be read before the row is gone, which is why the order is
     * read, delete, then record. The pending row carries server_id only when the bill had one; the
     * three steps do not share a transaction.
     */
    fun deleteBill(id: Long) {
        try {
            var bServerId: Long? = null
            var bProvider = ""
            var bDueDate = ""
            var bAmount = 0.0
            readableDatabase.rawQuery("SELECT server_id, provider, due_date, amount FROM bills WHERE id = ?", arrayOf(id.toString())).use { c ->
                if (c.moveToFirst()) {
                    bServerId = if (c.isNull(0)) null else c.getLong(0)
                    bProvider = c.getString(1) ?: ""
                    bDueDate = c.getString(2) ?: ""
                    bAmount = c.getDouble(3)
                }
            }
            writableDatabase.delete("bills", "id = ?", arrayOf(id.toString()))
            val cv = ContentValues().apply {
                if (bServerId != null) put("server_id", bServerId!!)
                put("provider", bProvider)
                put("due_date", bDueDate)
                put("amount", bAmount)
            }
            writableDatabase.insert("pending_deleted_bills", null, cv)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * No ORDER BY, so rows come back in table order. Each id is the pending row's own id, which
     * removePendingDeletedBill expects, not the id of the deleted bill.
     */
    fun getPendingDeletedBills(): List<PendingDeletedBill> {
        val list = mutableListOf<PendingDeletedBill>()
        try {
            readableDatabase.rawQuery("SELECT id, server_id, provider, due_date, amount FROM pending_deleted_bills", null).use { c ->
                while (c.moveToNext()) {
                    list.add(
                        PendingDeletedBill(
                            id = c.getLong(0),
                            serverId = if (c.isNull(1)) null else c.getLong(1),
                            provider = c.getString(2) ?: "",
                            dueDate = c.getString(3) ?: "",
                            amount = c.getDouble(4)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun removePendingDeletedBill(id: Long) {
        try {
            writableDatabase.delete("pending_deleted_bills", "id = ?", arrayOf(id.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True as soon as one row exists for the id. A query error reports false, so the message is
     * treated as not yet processed.
     */
    fun isEmailProcessed(messageId: String): Boolean {
        return try {
            readableDatabase.rawQuery("SELECT 1 FROM processed_emails WHERE message_id = ?", arrayOf(messageId)).use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * CONFLICT_REPLACE on message_id overwrites an earlier status and processed_at for the same
     * message. processed_at is the device's current local time as yyyy-MM-dd HH:mm:ss;
     * internalDate is stored as given.
     */
    fun markEmailProcessed(messageId: String, internalDate: Long, subject: String, sender: String, status: String) {
        try {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(Date())
            val cv = ContentValues().apply {
                put("message_id", messageId)
                put("internal_date", internalDate)
                put("subject", subject)
                put("sender", sender)
                put("status", status)
                put("processed_at", ts)
            }
            writableDatabase.insertWithOnConflict("processed_emails", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The client id, client secret and refresh token are overwritten on every call. email and
     * query are written only when given, so passing null keeps the stored values.
     */
    fun saveGoogleOAuthCredentials(clientId: String, clientSecret: String, refreshToken: String, email: String? = null, query: String? = null) {
        setSetting("google_client_id", clientId)
        setSetting("google_client_secret", clientSecret)
        setSetting("google_refresh_token", refreshToken)
        if (email != null) setSetting("google_account_email", email)
        if (query != null) setSetting("google_search_query", query)
    }

    /**
     * Returns null unless client id, client secret and refresh token are all non-empty after
     * trimming, so clearing any one of them turns the integration off.
     */
    fun getGoogleOAuthCredentials(): GoogleOAuthData? {
        val cid = getSetting("google_client_id", "").trim()
        val csecret = getSetting("google_client_secret", "").trim()
        val rToken = getSetting("google_refresh_token", "").trim()
        if (cid.isEmpty() || csecret.isEmpty() || rToken.isEmpty()) return null
        // A stored empty email becomes null rather than an empty string.
        val email = getSetting("google_account_email", "").let { if (it.isEmpty()) null else it }
        // The built-in query applies only when the setting row is missing or NULL; a stored empty
        // string is returned as an empty query.
        val q = getSetting("google_search_query", "(pagamento OR pagata OR pagato OR fattura OR bolletta OR ricevuta OR addebito OR scadenza OR rata OR rate OR Klarna OR PayPal OR PagoPA OR bonifico OR saldata OR utenza)")
        return GoogleOAuthData(cid, csecret, rToken, email, q)
    }

    /**
     * Expects a cursor over the full bills row. Required columns use getColumnIndexOrThrow and
     * throw if absent, while recurring_payment_id and description use getColumnIndex and map to
     * null when the column is missing or NULL, so a cursor without them still converts.
     */
    private fun cursorToBill(c: Cursor): Bill {
        val recIdIdx = c.getColumnIndex("recurring_payment_id")
        val descIdx = c.getColumnIndex("description")
        return Bill(
            id = c.getLong(c.getColumnIndexOrThrow("id")),
            serverId = if (c.isNull(c.getColumnIndexOrThrow("server_id"))) null else c.getLong(c.getColumnIndexOrThrow("server_id")),
            provider = c.getString(c.getColumnIndexOrThrow("provider")) ?: "",
            serviceType = c.getString(c.getColumnIndexOrThrow("service_type")) ?: "altro",
            referencePeriod = c.getString(c.getColumnIndexOrThrow("reference_period")),
            amount = c.getDouble(c.getColumnIndexOrThrow("amount")),
            dueDate = c.getString(c.getColumnIndexOrThrow("due_date")) ?: "",
            consumptionDetails = c.getString(c.getColumnIndexOrThrow("consumption_details")),
            invoiceNumber = c.getString(c.getColumnIndexOrThrow("invoice_number")),
            pdfFilename = c.getString(c.getColumnIndexOrThrow("pdf_filename")),
            receiptFilename = c.getString(c.getColumnIndexOrThrow("receipt_filename")),
            isPaid = c.getInt(c.getColumnIndexOrThrow("is_paid")) == 1,
            paymentDate = c.getString(c.getColumnIndexOrThrow("payment_date")),
            recurringPaymentId = if (recIdIdx != -1 && !c.isNull(recIdIdx)) c.getLong(recIdIdx) else null,
            description = if (descIdx != -1 && !c.isNull(descIdx)) c.getString(descIdx) else null,
            synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1
        )
    }

    // --- RECURRING PAYMENTS METHODS ---
    fun getAllRecurringPayments(): List<RecurringPayment> {
        val list = mutableListOf<RecurringPayment>()
        try {
            val db = readableDatabase
            // The text fallbacks for service_type, frequency and end_type mirror the column
            // defaults and apply only when a stored value is NULL; rows come back sorted by name.
            db.rawQuery("SELECT * FROM recurring_payments ORDER BY name ASC", null).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(RecurringPayment(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        serverId = if (cursor.isNull(cursor.getColumnIndexOrThrow("server_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("server_id")),
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: "",
                        serviceType = cursor.getString(cursor.getColumnIndexOrThrow("service_type")) ?: "rateizzazione",
                        amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount")),
                        firstDueDate = cursor.getString(cursor.getColumnIndexOrThrow("first_due_date")) ?: "",
                        description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        frequency = cursor.getString(cursor.getColumnIndexOrThrow("frequency")) ?: "monthly",
                        endType = cursor.getString(cursor.getColumnIndexOrThrow("end_type")) ?: "none",
                        totalOccurrences = if (cursor.isNull(cursor.getColumnIndexOrThrow("total_occurrences"))) null else cursor.getInt(cursor.getColumnIndexOrThrow("total_occurrences")),
                        currentOccurrence = cursor.getInt(cursor.getColumnIndexOrThrow("current_occurrence")),
                        endDate = cursor.getString(cursor.getColumnIndexOrThrow("end_date")),
                        isActive = cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) == 1,
                        synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Matches by positive id, then server_id, then name compared case-insensitively after
     * trimming. Because the name step matches any plan with that name, saving a new plan under an
     * existing name updates that plan instead of adding one. Returns the row id, or -1 on failure.
     */
    fun insertOrUpdateRecurringPayment(p: RecurringPayment): Long {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                p.serverId?.let { put("server_id", it) }
                put("name", p.name)
                put("service_type", p.serviceType)
                put("amount", p.amount)
                put("first_due_date", p.firstDueDate)
                put("description", p.description)
                put("frequency", p.frequency)
                put("end_type", p.endType)
                // total_occurrences and end_date are put only when non-null, so an update keeps
                // stored values; description is put directly and is cleared when null.
                p.totalOccurrences?.let { put("total_occurrences", it) }
                put("current_occurrence", p.currentOccurrence)
                p.endDate?.let { put("end_date", it) }
                put("is_active", if (p.isActive) 1 else 0)
                put("synced", if (p.synced) 1 else 0)
            }
            
            var existingId: Long? = if (p.id > 0) p.id else null
            
            // Check duplicate by serverId
            if (existingId == null && p.serverId != null) {
                db.rawQuery("SELECT id FROM recurring_payments WHERE server_id = ?", arrayOf(p.serverId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            }
            
            // Check duplicate by name normalized
            if (existingId == null) {
                // Only the first row with that name is used; deduplicateDatabase keeps names
                // single across rows.
                db.rawQuery("SELECT id FROM recurring_payments WHERE LOWER(TRIM(name)) = LOWER(TRIM(?))", arrayOf(p.name.trim())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            }

            if (existingId != null) {
                db.update("recurring_payments", cv, "id = ?", arrayOf(existingId.toString()))
                return existingId!!
            } else {
                return db.insert("recurring_payments", null, cv)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1L
    }

    /**
     * Flips is_active inside one UPDATE, so no separate read is needed, and marks the row
     * unsynced. An id with no row changes nothing.
     */
    fun toggleRecurringPayment(id: Long) {
        try {
            val db = writableDatabase
            db.execSQL("UPDATE recurring_payments SET is_active = CASE WHEN is_active = 1 THEN 0 ELSE 1 END, synced = 0 WHERE id = ?", arrayOf<Any>(id))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes only the local row and records nothing in a pending table. Bills that point at it
     * through recurring_payment_id keep that value, since that column has no foreign key.
     */
    fun deleteRecurringPayment(id: Long) {
        try {
            val db = writableDatabase
            db.delete("recurring_payments", "id = ?", arrayOf(id.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- VEHICLES METHODS ---
    fun getAllVehicles(): List<Vehicle> {
        val list = mutableListOf<Vehicle>()
        try {
            val db = readableDatabase
            // Sorted by name text; each row is mapped through cursorToVehicle.
            db.rawQuery("SELECT * FROM vehicles ORDER BY name ASC", null).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(cursorToVehicle(cursor))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * id is the text primary key: the row with that id is updated in place (so its payments stay),
     * and inserted only when there is none. Every column is taken from v, so there is no partial update.
     */
    fun insertOrUpdateVehicle(v: Vehicle) {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("id", v.id)
                put("name", v.name)
                put("plate", v.plate)
                put("current_odometer_km", v.currentOdometerKm)
                put("last_service_km", v.lastServiceKm)
                put("service_interval_km", v.serviceIntervalKm)
                put("last_service_date", v.lastServiceDate)
                put("service_interval_months", v.serviceIntervalMonths)
                put("road_tax_due_date", v.roadTaxDueDate)
                put("insurance_due_date", v.insuranceDueDate)
                put("inspection_due_date", v.inspectionDueDate)
                put("road_tax_amount", v.roadTaxAmount)
                put("insurance_amount", v.insuranceAmount)
                put("inspection_amount", v.inspectionAmount)
                put("service_estimated_amount", v.serviceEstimatedAmount)
                put("synced", if (v.synced) 1 else 0)
            }
            // update returns the number of changed rows, and 0 means no vehicle has this id yet.
            // Example: the first save of an id updates 0 rows and inserts; later saves update 1
            // row.
            if (db.update("vehicles", cv, "id = ?", arrayOf(v.id)) == 0) db.insert("vehicles", null, cv)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Payments are deleted here as well as by the ON DELETE CASCADE, so they go whether or not
     * foreign keys are on for this connection.
     */
    fun deleteVehicle(vehicleId: String) {
        try {
            val db = writableDatabase
            db.delete("vehicles", "id = ?", arrayOf(vehicleId))
            db.delete("vehicle_payments", "vehicle_id = ?", arrayOf(vehicleId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes newKm exactly as given and marks the vehicle unsynced; every other column stays.
     */
    fun updateOdometer(vehicleId: String, newKm: Int) {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("current_odometer_km", newKm)
                put("synced", 0)
            }
            db.update("vehicles", cv, "id = ?", arrayOf(vehicleId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Newest first by payment_date text. NULL text in required fields becomes an empty string, and
     * a NULL km stays null.
     */
    fun getVehiclePayments(vehicleId: String): List<VehiclePayment> {
        val list = mutableListOf<VehiclePayment>()
        try {
            val db = readableDatabase
            db.rawQuery("SELECT * FROM vehicle_payments WHERE vehicle_id = ? ORDER BY payment_date DESC", arrayOf(vehicleId)).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(VehiclePayment(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        serverId = if (cursor.isNull(cursor.getColumnIndexOrThrow("server_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("server_id")),
                        vehicleId = cursor.getString(cursor.getColumnIndexOrThrow("vehicle_id")) ?: "",
                        paymentType = cursor.getString(cursor.getColumnIndexOrThrow("payment_type")) ?: "",
                        amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount")),
                        paymentDate = cursor.getString(cursor.getColumnIndexOrThrow("payment_date")) ?: "",
                        km = if (!cursor.isNull(cursor.getColumnIndexOrThrow("km"))) cursor.getInt(cursor.getColumnIndexOrThrow("km")) else null,
                        description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        receiptFilename = cursor.getString(cursor.getColumnIndexOrThrow("receipt_filename")),
                        synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Same three-step match as for bills, with a different natural key: vehicle, exact
     * payment_date, payment_type and amount within 0.01. Returns the row id, or -1 on failure.
     */
    fun insertOrUpdateVehiclePayment(p: VehiclePayment): Long {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                p.serverId?.let { put("server_id", it) }
                put("vehicle_id", p.vehicleId)
                put("payment_type", p.paymentType)
                put("amount", p.amount)
                put("payment_date", p.paymentDate)
                // km, description and receipt_filename are put only when non-null, so an update
                // from a payment lacking them keeps the stored values.
                p.km?.let { put("km", it) }
                p.description?.let { put("description", it) }
                p.receiptFilename?.let { put("receipt_filename", it) }
                put("synced", if (p.synced) 1 else 0)
            }
            
            var existingId: Long? = if (p.id > 0) p.id else null
            
            // Check duplicate by serverId
            if (existingId == null && p.serverId != null) {
                db.rawQuery("SELECT id FROM vehicle_payments WHERE server_id = ?", arrayOf(p.serverId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            }
            
            // Check duplicate by vehicle ID + date + type + amount
            if (existingId == null) {
                // Example: a stored 35.00 matches an incoming 35.005 (gap 0.005); an incoming
                // 35.02 (gap 0.02) is inserted as a separate payment.
                db.rawQuery(
                    "SELECT id FROM vehicle_payments WHERE vehicle_id = ? AND payment_date = ? AND payment_type = ? AND ABS(amount - ?) < 0.01",
                    arrayOf(p.vehicleId, p.paymentDate, p.paymentType, p.amount.toString())
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            }

            if (existingId != null) {
                db.update("vehicle_payments", cv, "id = ?", arrayOf(existingId.toString()))
                return existingId!!
            } else {
                return db.insert("vehicle_payments", null, cv)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1L
    }

    /**
     * Goes through the upsert, so a payment that matches an existing one by id, server_id or
     * natural key updates it and returns its id instead of adding a row.
     */
    fun insertVehiclePayment(p: VehiclePayment): Long {
        return insertOrUpdateVehiclePayment(p)
    }

    /**
     * Updates by local id only and leaves vehicle_id and server_id alone; the row is marked
     * unsynced. Optional fields that are null are not cleared. An id with no row changes nothing.
     */
    fun updateVehiclePayment(p: VehiclePayment) {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("payment_type", p.paymentType)
                put("amount", p.amount)
                put("payment_date", p.paymentDate)
                p.km?.let { put("km", it) }
                p.description?.let { put("description", it) }
                p.receiptFilename?.let { put("receipt_filename", it) }
                put("synced", 0)
            }
            db.update("vehicle_payments", cv, "id = ?", arrayOf(p.id.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes one payment row by local id; nothing is recorded for later sync.
     */
    fun deleteVehiclePayment(paymentId: Long) {
        try {
            val db = writableDatabase
            db.delete("vehicle_payments", "id = ?", arrayOf(paymentId.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps a full vehicles row; NULL id, name or plate become empty strings, while the due dates
     * stay nullable.
     */
    private fun cursorToVehicle(c: Cursor): Vehicle {
        return Vehicle(
            id = c.getString(c.getColumnIndexOrThrow("id")) ?: "",
            name = c.getString(c.getColumnIndexOrThrow("name")) ?: "",
            plate = c.getString(c.getColumnIndexOrThrow("plate")) ?: "",
            currentOdometerKm = c.getInt(c.getColumnIndexOrThrow("current_odometer_km")),
            lastServiceKm = c.getInt(c.getColumnIndexOrThrow("last_service_km")),
            serviceIntervalKm = c.getInt(c.getColumnIndexOrThrow("service_interval_km")),
            lastServiceDate = c.getString(c.getColumnIndexOrThrow("last_service_date")),
            serviceIntervalMonths = c.getInt(c.getColumnIndexOrThrow("service_interval_months")),
            roadTaxDueDate = c.getString(c.getColumnIndexOrThrow("road_tax_due_date")),
            insuranceDueDate = c.getString(c.getColumnIndexOrThrow("insurance_due_date")),
            inspectionDueDate = c.getString(c.getColumnIndexOrThrow("inspection_due_date")),
            roadTaxAmount = c.getDouble(c.getColumnIndexOrThrow("road_tax_amount")),
            insuranceAmount = c.getDouble(c.getColumnIndexOrThrow("insurance_amount")),
            inspectionAmount = c.getDouble(c.getColumnIndexOrThrow("inspection_amount")),
            serviceEstimatedAmount = c.getDouble(c.getColumnIndexOrThrow("service_estimated_amount")),
            synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1
        )
    }

    // --- ADER METHODS ---
    fun getAllCartelle(): List<CartellaAder> {
        val list = mutableListOf<CartellaAder>()
        // Reading starts with two UPDATEs, so this getter needs a writable database and changes
        // stored rows: legacy stato 'PAGATA' becomes 'SALDATA', the value markCartellaAsPaid
        // writes and the dashboard counts as paid.
        try {
            // Normalizza stati e ID legacy prima della lettura
            writableDatabase.execSQL("UPDATE ader_cartelle SET stato = 'SALDATA' WHERE stato = 'PAGATA'")
            // REPLACE rewrites every occurrence of the substring, not just the prefix. Example:
            // "Cartella_AR12" becomes "Piano_AR12". getAllRate applies the same rename to
            // ader_rate.cartella_id, so instalments keep pointing at their folder.
            // A legacy row whose renamed id already exists keeps its old id (OR IGNORE) rather
            // than failing the whole listing.
            writableDatabase.execSQL("UPDATE OR IGNORE ader_cartelle SET cartella_id = REPLACE(cartella_id, 'Cartella_AR', 'Piano_AR') WHERE cartella_id LIKE 'Cartella_AR%'")

            // Sorted by cartella_id text; a NULL stato reads as 'IN_CORSO', the column default.
            val db = readableDatabase
            db.rawQuery("SELECT * FROM ader_cartelle ORDER BY cartella_id ASC", null).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(CartellaAder(
                        cartellaId = cursor.getString(cursor.getColumnIndexOrThrow("cartella_id")) ?: "",
                        descrizione = cursor.getString(cursor.getColumnIndexOrThrow("descrizione")),
                        ente = cursor.getString(cursor.getColumnIndexOrThrow("ente")),
                        importoTotale = cursor.getDouble(cursor.getColumnIndexOrThrow("importo_totale")),
                        stato = cursor.getString(cursor.getColumnIndexOrThrow("stato")) ?: "IN_CORSO",
                        dueDate = cursor.getString(cursor.getColumnIndexOrThrow("due_date")),
                        pagopaNoticeCode = cursor.getString(cursor.getColumnIndexOrThrow("pagopa_notice_code")),
                        pdfFilename = cursor.getString(cursor.getColumnIndexOrThrow("pdf_filename")),
                        ricevutaFilename = cursor.getString(cursor.getColumnIndexOrThrow("ricevuta_filename")),
                        synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun getAllRate(): List<RataAder> {
        val list = mutableListOf<RataAder>()
        // Normalises stato the same way as getAllCartelle before reading, so both getters return
        // only 'SALDATA' for paid rows.
        try {
            // Normalizza stati e ID legacy prima della lettura
            writableDatabase.execSQL("UPDATE ader_rate SET stato = 'SALDATA' WHERE stato = 'PAGATA'")
            // No OR IGNORE is needed here, because cartella_id is not a key in ader_rate and
            // renamed rows cannot collide.
            writableDatabase.execSQL("UPDATE ader_rate SET cartella_id = REPLACE(cartella_id, 'Cartella_AR', 'Piano_AR') WHERE cartella_id LIKE 'Cartella_AR%'")

            val db = readableDatabase
            // Ordered by data_scadenza across all cartelle, so instalments of different cartelle
            // are interleaved by due date.
            db.rawQuery("SELECT * FROM ader_rate ORDER BY data_scadenza ASC", null).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(RataAder(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        serverId = if (cursor.isNull(cursor.getColumnIndexOrThrow("server_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("server_id")),
                        cartellaId = cursor.getString(cursor.getColumnIndexOrThrow("cartella_id")) ?: "",
                        numeroRata = cursor.getInt(cursor.getColumnIndexOrThrow("numero_rata")),
                        totaleRate = cursor.getInt(cursor.getColumnIndexOrThrow("totale_rate")),
                        dataScadenza = cursor.getString(cursor.getColumnIndexOrThrow("data_scadenza")) ?: "",
                        importo = cursor.getDouble(cursor.getColumnIndexOrThrow("importo")),
                        stato = cursor.getString(cursor.getColumnIndexOrThrow("stato")) ?: "DA_SALDARE",
                        dataPagamento = cursor.getString(cursor.getColumnIndexOrThrow("data_pagamento")),
                        pagopaNoticeCode = cursor.getString(cursor.getColumnIndexOrThrow("pagopa_notice_code")),
                        ricevutaFilename = cursor.getString(cursor.getColumnIndexOrThrow("ricevuta_filename")),
                        synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * CONFLICT_REPLACE on cartella_id removes an existing row with that id and inserts this one,
     * so every column comes from c, including nulls. Rate rows are not affected, since ader_rate
     * has no foreign key to this table.
     */
    fun insertOrUpdateCartella(c: CartellaAder) {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("cartella_id", c.cartellaId)
                put("descrizione", c.descrizione)
                put("ente", c.ente)
                put("importo_totale", c.importoTotale)
                put("stato", c.stato)
                put("due_date", c.dueDate)
                put("pagopa_notice_code", c.pagopaNoticeCode)
                put("pdf_filename", c.pdfFilename)
                put("ricevuta_filename", c.ricevutaFilename)
                put("synced", if (c.synced) 1 else 0)
            }
            db.insertWithOnConflict("ader_cartelle", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets stato to 'SALDATA', stores the receipt name only when given, and marks the cartella
     * unsynced. Its rate rows are not changed here.
     */
    fun markCartellaAsPaid(cartellaId: String, paymentDate: String, receiptFilename: String? = null) {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("stato", "SALDATA")
                if (receiptFilename != null) put("ricevuta_filename", receiptFilename)
                put("synced", 0)
            }
            db.update("ader_cartelle", cv, "cartella_id = ?", arrayOf(cartellaId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Match order: positive id, then server_id, then cartella_id with numero_rata, the same pair
     * deduplicateDatabase groups on. Returns the row id, or -1 on failure.
     */
    fun insertOrUpdateRata(r: RataAder): Long {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                r.serverId?.let { put("server_id", it) }
                put("cartella_id", r.cartellaId)
                put("numero_rata", r.numeroRata)
                put("totale_rate", r.totaleRate)
                put("data_scadenza", r.dataScadenza)
                put("importo", r.importo)
                put("stato", r.stato)
                // data_pagamento, pagopa_notice_code and ricevuta_filename are put even when null,
                // so an update clears them.
                put("data_pagamento", r.dataPagamento)
                put("pagopa_notice_code", r.pagopaNoticeCode)
                put("ricevuta_filename", r.ricevutaFilename)
                put("synced", if (r.synced) 1 else 0)
            }
            
            var existingId: Long? = if (r.id > 0) r.id else null
            
            // Check duplicate by serverId
            if (existingId == null && r.serverId != null) {
                db.rawQuery("SELECT id FROM ader_rate WHERE server_id = ?", arrayOf(r.serverId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            }
            
            // Check duplicate by cartellaId + numeroRata
            if (existingId == null) {
                // Example: an incoming rata 3 of a cartella, without id or server_id, updates the
                // stored rata 3 of that cartella instead of adding a second one.
                db.rawQuery("SELECT id FROM ader_rate WHERE cartella_id = ? AND numero_rata = ?", arrayOf(r.cartellaId, r.numeroRata.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            }

            if (existingId != null) {
                db.update("ader_rate", cv, "id = ?", arrayOf(existingId.toString()))
                return existingId!!
            } else {
                return db.insert("ader_rate", null, cv)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1L
    }

    /**
     * Sets stato to 'SALDATA', stores the payment date and, when given, the receipt name, and
     * marks the row unsynced.
     */
    fun markRataAsPaid(id: Long, paymentDate: String, receiptFilename: String? = null) {
        try {
            val db = writableDatabase
            val cv = ContentValues().apply {
                put("stato", "SALDATA")
                put("data_pagamento", paymentDate)
                if (receiptFilename != null) put("ricevuta_filename", receiptFilename)
                put("synced", 0)
            }
            db.update("ader_rate", cv, "id = ?", arrayOf(id.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- DASHBOARD COUNTERS ---
    fun getDashboardSummary(): DashboardSummary {
        // Three independent queries, each with its own catch, so a failing one leaves its counters
        // at zero while the others are still reported.
        var billsToPay = 0
        var billsAmount = 0.0
        try {
            readableDatabase.rawQuery("SELECT COUNT(*), SUM(amount) FROM bills WHERE is_paid = 0", null).use { c ->
                if (c.moveToFirst()) {
                    billsToPay = c.getInt(0)
                    // SUM over no rows is NULL and getDouble reads it as 0.0, so with no unpaid
                    // bills both values are zero.
                    billsAmount = c.getDouble(1)
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        var vehiclesAlerts = 0
        try {
            // Counts vehicles that have any of the three due dates set, whatever the date is; a
            // vehicle with all three null is not counted.
            readableDatabase.rawQuery("SELECT COUNT(*) FROM vehicles WHERE road_tax_due_date IS NOT NULL OR inspection_due_date IS NOT NULL OR insurance_due_date IS NOT NULL", null).use { c ->
                if (c.moveToFirst()) vehiclesAlerts = c.getInt(0)
            }
        } catch (e: Exception) { e.printStackTrace() }

        var ratePending = 0
        var rateAmount = 0.0
        try {
            // UPPER makes any casing of 'saldata' count as paid; every other stato counts as
            // pending.
            readableDatabase.rawQuery("SELECT COUNT(*), SUM(importo) FROM ader_rate WHERE UPPER(stato) != 'SALDATA'", null).use { c ->
                if (c.moveToFirst()) {
                    ratePending = c.getInt(0)
                    rateAmount = c.getDouble(1)
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        // The last field adds the unpaid bill amount and the pending rate amount; vehicle costs
        // are not included. Example: bills 120.50 and rate 300.00 give 420.50.
        return DashboardSummary(billsToPay, billsAmount, vehiclesAlerts, ratePending, billsAmount + rateAmount)
    }

    /**
     * Each section runs its own query, so up to limit rows come from each of the six tables.
     * totalResults can reach six times limit.
     */
    fun globalSearch(query: String, limit: Int = 20): GlobalSearchResult {
        // Trimmed and lowercased; fewer than 2 characters returns an empty result carrying the
        // original query.
        val cleanQuery = query.trim().lowercase()
        if (cleanQuery.length < 2) {
            return GlobalSearchResult(query = query)
        }
        // The text is wrapped in % without escaping, so % or _ typed by the user act as LIKE
        // wildcards.
        val wildcard = "%${cleanQuery}%"
        
        // 1. Search in bills
        val bills = mutableListOf<Bill>()
        try {
            // CAST(amount AS TEXT) lets digits find amounts: '42' matches 42.0 and 142.5. Dates
            // are matched without LOWER because they hold digits and separators. Newest due date
            // first.
            val billQuery = """
                SELECT * FROM bills 
                WHERE LOWER(provider) LIKE ? 
                   OR LOWER(service_type) LIKE ? 
                   OR LOWER(COALESCE(invoice_number, '')) LIKE ? 
                   OR LOWER(COALESCE(description, '')) LIKE ? 
                   OR CAST(amount AS TEXT) LIKE ?
                   OR due_date LIKE ?
                ORDER BY due_date DESC 
                LIMIT ?
            """.trimIndent()
            readableDatabase.rawQuery(billQuery, arrayOf(wildcard, wildcard, wildcard, wildcard, wildcard, wildcard, limit.toString())).use { c ->
                while (c.moveToNext()) bills.add(cursorToBill(c))
            }
        } catch (e: Exception) { e.printStackTrace() }

        // 2. Search in vehicles
        val vehicles = mutableListOf<Vehicle>()
        try {
            // Only name and plate are searched, sorted by name.
            val vQuery = """
                SELECT * FROM vehicles 
                WHERE LOWER(name) LIKE ? 
                   OR LOWER(plate) LIKE ?
                ORDER BY name ASC 
                LIMIT ?
            """.trimIndent()
            readableDatabase.rawQuery(vQuery, arrayOf(wildcard, wildcard, limit.toString())).use { c ->
                while (c.moveToNext()) {
                    vehicles.add(Vehicle(
                        id = c.getString(c.getColumnIndexOrThrow("id")),
                        name = c.getString(c.getColumnIndexOrThrow("name")),
                        plate = c.getString(c.getColumnIndexOrThrow("plate")),
                        currentOdometerKm = c.getInt(c.getColumnIndexOrThrow("current_odometer_km")),
                        lastServiceKm = c.getInt(c.getColumnIndexOrThrow("last_service_km")),
                        serviceIntervalKm = c.getInt(c.getColumnIndexOrThrow("service_interval_km")),
                        lastServiceDate = c.getString(c.getColumnIndexOrThrow("last_service_date")),
                        serviceIntervalMonths = c.getInt(c.getColumnIndexOrThrow("service_interval_months")),
                        roadTaxDueDate = c.getString(c.getColumnIndexOrThrow("road_tax_due_date")),
                        insuranceDueDate = c.getString(c.getColumnIndexOrThrow("insurance_due_date")),
                        inspectionDueDate = c.getString(c.getColumnIndexOrThrow("inspection_due_date")),
                        roadTaxAmount = c.getDouble(c.getColumnIndexOrThrow("road_tax_amount")),
                        insuranceAmount = c.getDouble(c.getColumnIndexOrThrow("insurance_amount")),
                        inspectionAmount = c.getDouble(c.getColumnIndexOrThrow("inspection_amount")),
                        serviceEstimatedAmount = c.getDouble(c.getColumnIndexOrThrow("service_estimated_amount")),
                        synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        // 3. Search in vehicle payments
        val vPayments = mutableListOf<VehiclePayment>()
        try {
            // Searches type, description, amount as text and payment date; newest payment first.
            val vpQuery = """
                SELECT * FROM vehicle_payments 
                WHERE LOWER(payment_type) LIKE ? 
                   OR LOWER(COALESCE(description, '')) LIKE ? 
                   OR CAST(amount AS TEXT) LIKE ?
                   OR payment_date LIKE ?
                ORDER BY payment_date DESC 
                LIMIT ?
            """.trimIndent()
            readableDatabase.rawQuery(vpQuery, arrayOf(wildcard, wildcard, wildcard, wildcard, limit.toString())).use { c ->
                while (c.moveToNext()) {
                    vPayments.add(VehiclePayment(
                        id = c.getLong(c.getColumnIndexOrThrow("id")),
                        serverId = if (c.isNull(c.getColumnIndexOrThrow("server_id"))) null else c.getLong(c.getColumnIndexOrThrow("server_id")),
                        vehicleId = c.getString(c.getColumnIndexOrThrow("vehicle_id")),
                        paymentType = c.getString(c.getColumnIndexOrThrow("payment_type")),
                        amount = c.getDouble(c.getColumnIndexOrThrow("amount")),
                        paymentDate = c.getString(c.getColumnIndexOrThrow("payment_date")),
                        km = if (c.isNull(c.getColumnIndexOrThrow("km"))) null else c.getInt(c.getColumnIndexOrThrow("km")),
                        description = c.getString(c.getColumnIndexOrThrow("description")),
                        receiptFilename = c.getString(c.getColumnIndexOrThrow("receipt_filename")),
                        synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        // 4. Search in ader cartelle
        val aderCartelle = mutableListOf<CartellaAder>()
        try {
            // No ORDER BY, so when more than limit rows match, which ones are returned is up to
            // SQLite.
            val acQuery = """
                SELECT * FROM ader_cartelle 
                WHERE LOWER(cartella_id) LIKE ? 
                   OR LOWER(COALESCE(descrizione, '')) LIKE ? 
                   OR LOWER(COALESCE(ente, '')) LIKE ? 
                   OR CAST(importo_totale AS TEXT) LIKE ?
                LIMIT ?
            """.trimIndent()
            readableDatabase.rawQuery(acQuery, arrayOf(wildcard, wildcard, wildcard, wildcard, limit.toString())).use { c ->
                while (c.moveToNext()) {
                    aderCartelle.add(CartellaAder(
                        cartellaId = c.getString(c.getColumnIndexOrThrow("cartella_id")),
                        descrizione = c.getString(c.getColumnIndexOrThrow("descrizione")),
                        ente = c.getString(c.getColumnIndexOrThrow("ente")),
                        importoTotale = c.getDouble(c.getColumnIndexOrThrow("importo_totale")),
                        stato = c.getString(c.getColumnIndexOrThrow("stato")),
                        dueDate = c.getString(c.getColumnIndexOrThrow("due_date")),
                        pagopaNoticeCode = c.getString(c.getColumnIndexOrThrow("pagopa_notice_code")),
                        pdfFilename = c.getString(c.getColumnIndexOrThrow("pdf_filename")),
                        ricevutaFilename = c.getString(c.getColumnIndexOrThrow("ricevuta_filename")),
                        synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        // 5. Search in ader rate
        val aderRate = mutableListOf<RataAder>()
        try {
            // Searches cartella_id, due date and amount; earliest due date first.
            val arQuery = """
                SELECT * FROM ader_rate 
                WHERE LOWER(cartella_id) LIKE ? 
                   OR data_scadenza LIKE ? 
                   OR CAST(importo AS TEXT) LIKE ?
                ORDER BY data_scadenza ASC 
                LIMIT ?
            """.trimIndent()
            readableDatabase.rawQuery(arQuery, arrayOf(wildcard, wildcard, wildcard, limit.toString())).use { c ->
                while (c.moveToNext()) {
                    aderRate.add(RataAder(
                        id = c.getLong(c.getColumnIndexOrThrow("id")),
                        serverId = if (c.isNull(c.getColumnIndexOrThrow("server_id"))) null else c.getLong(c.getColumnIndexOrThrow("server_id")),
                        cartellaId = c.getString(c.getColumnIndexOrThrow("cartella_id")),
                        numeroRata = c.getInt(c.getColumnIndexOrThrow("numero_rata")),
                        totaleRate = c.getInt(c.getColumnIndexOrThrow("totale_rate")),
                        dataScadenza = c.getString(c.getColumnIndexOrThrow("data_scadenza")),
                        importo = c.getDouble(c.getColumnIndexOrThrow("importo")),
                        stato = c.getString(c.getColumnIndexOrThrow("stato")),
                        dataPagamento = c.getString(c.getColumnIndexOrThrow("data_pagamento")),
                        pagopaNoticeCode = c.getString(c.getColumnIndexOrThrow("pagopa_notice_code")),
                        ricevutaFilename = c.getString(c.getColumnIndexOrThrow("ricevuta_filename")),
                        synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        // 6. Search in expenses (including items)
        val expenses = mutableListOf<ExpenseItem>()
        try {
            // The two LEFT JOINs resolve category_id first as a local id (c1) and then as a server
            // id (c2); the COALESCE takes the local name, then the server-matched name, then the
            // stored category_name, then 'Altro'. The IN subquery returns an expense when any of
            // its items matches.
            val eQuery = """
                SELECT e.*, COALESCE(c1.name, c2.name, e.category_name, 'Altro') as category_name 
                FROM expenses e
                LEFT JOIN expense_categories c1 ON e.category_id = c1.id
                LEFT JOIN expense_categories c2 ON e.category_id = c2.server_id
                WHERE LOWER(COALESCE(e.description, '')) LIKE ?
                   OR LOWER(COALESCE(e.merchant, '')) LIKE ?
                   OR LOWER(COALESCE(e.details, '')) LIKE ?
                   OR LOWER(COALESCE(e.receipt_number, '')) LIKE ?
                   OR LOWER(COALESCE(c1.name, '')) LIKE ?
                   OR LOWER(COALESCE(c2.name, '')) LIKE ?
                   OR LOWER(COALESCE(e.category_name, '')) LIKE ?
                   OR CAST(e.amount AS TEXT) LIKE ?
                   OR e.date LIKE ?
                   OR e.id IN (SELECT expense_id FROM expense_items WHERE LOWER(description) LIKE ?)
                ORDER BY e.date DESC
                LIMIT ?
            """.trimIndent()
            // Ten wildcard bindings, one for each LIKE in order, then the limit; adding a
            // condition above means adding a binding here in the same place.
            readableDatabase.rawQuery(eQuery, arrayOf(wildcard, wildcard, wildcard, wildcard, wildcard, wildcard, wildcard, wildcard, wildcard, wildcard, limit.toString())).use { c ->
                while (c.moveToNext()) {
                    // Expenses found here carry no items and no payment_method; getExpenses and
                    // getExpenseById fill those in.
                    expenses.add(ExpenseItem(
                        id = c.getLong(c.getColumnIndexOrThrow("id")),
                        serverId = if (c.isNull(c.getColumnIndexOrThrow("server_id"))) null else c.getLong(c.getColumnIndexOrThrow("server_id")),
                        date = c.getString(c.getColumnIndexOrThrow("date")),
                        type = c.getString(c.getColumnIndexOrThrow("type")),
                        amount = c.getDouble(c.getColumnIndexOrThrow("amount")),
                        categoryId = if (c.isNull(c.getColumnIndexOrThrow("category_id"))) null else c.getLong(c.getColumnIndexOrThrow("category_id")),
                        categoryName = c.getString(c.getColumnIndexOrThrow("category_name")),
                        merchant = c.getString(c.getColumnIndexOrThrow("merchant")),
                        description = c.getString(c.getColumnIndexOrThrow("description")),
                        details = c.getString(c.getColumnIndexOrThrow("details")),
                        receiptNumber = c.getString(c.getColumnIndexOrThrow("receipt_number")),
                        attachmentFilename = c.getString(c.getColumnIndexOrThrow("attachment_filename")),
                        driveFileId = c.getString(c.getColumnIndexOrThrow("drive_file_id")),
                        driveWebLink = c.getString(c.getColumnIndexOrThrow("drive_web_link")),
                        syncMoneylover = c.getInt(c.getColumnIndexOrThrow("sync_moneylover")) == 1,
                        moneyloverTransId = c.getString(c.getColumnIndexOrThrow("moneylover_trans_id")),
                        synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        // Sum of the six section sizes, each capped at limit.
        val total = bills.size + vehicles.size + vPayments.size + aderCartelle.size + aderRate.size + expenses.size
        return GlobalSearchResult(
            query = query,
            totalResults = total,
            bills = bills,
            vehicles = vehicles,
            vehiclePayments = vPayments,
            cartelleAder = aderCartelle,
            rateAder = aderRate,
            expenses = expenses
        )
    }

    // --- EXPENSES METHODS ---
    fun getExpenseCategories(): List<ExpenseCategory> {
        val list = mutableListOf<ExpenseCategory>()
        try {
            val db = readableDatabase
            // Seeded defaults (is_default 1) come first, then the rest by name.
            db.rawQuery("SELECT * FROM expense_categories ORDER BY is_default DESC, name ASC", null).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(ExpenseCategory(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        serverId = if (cursor.isNull(cursor.getColumnIndexOrThrow("server_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("server_id")),
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        icon = cursor.getString(cursor.getColumnIndexOrThrow("icon")),
                        color = cursor.getString(cursor.getColumnIndexOrThrow("color")),
                        isDefault = cursor.getInt(cursor.getColumnIndexOrThrow("is_default")) == 1,
                        synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1
                    ))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Match order: positive id, server_id, then exact name, which is case-sensitive unlike the
     * recurring payment lookup. Lookup errors are printed and skipped, but the final update is not
     * wrapped: a UNIQUE name clash on update throws to the caller, while a failed insert returns
     * -1.
     */
    fun insertOrUpdateExpenseCategory(category: ExpenseCategory): Long {
        val db = writableDatabase
        val cv = ContentValues().apply {
            category.serverId?.let { put("server_id", it) }
            put("name", category.name)
            put("icon", category.icon)
            put("color", category.color)
            put("is_default", if (category.isDefault) 1 else 0)
            put("synced", if (category.synced) 1 else 0)
        }

        var existingId: Long? = if (category.id > 0) category.id else null

        if (existingId == null && category.serverId != null) {
            try {
                db.rawQuery("SELECT id FROM expense_categories WHERE server_id = ?", arrayOf(category.serverId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        if (existingId == null) {
            try {
                // This name check keeps the insert below from hitting the UNIQUE name constraint
                // for a category that already exists locally.
                db.rawQuery("SELECT id FROM expense_categories WHERE name = ?", arrayOf(category.name)).use { cursor ->
                    if (cursor.moveToFirst()) {
                        existingId = cursor.getLong(0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Update keeps the row's id, so expenses that point at it by local id stay linked.
        if (existingId != null && existingId!! > 0) {
            db.update("expense_categories", cv, "id = ?", arrayOf(existingId.toString()))
            return existingId!!
        } else {
            return db.insert("expense_categories", null, cv)
        }
    }

    /**
     * With foreign keys on, expenses that point at this local id get category_id set to NULL and
     * then show their stored category_name or 'Altro'. Returns whether a row was removed; errors
     * are not caught.
     */
    fun deleteExpenseCategory(id: Long): Boolean {
        val db = writableDatabase
        val rows = db.delete("expense_categories", "id = ?", arrayOf(id.toString()))
        return rows > 0
    }

    /**
     * Groups by the resolved name, so expenses linked by local id, by server id or only by stored
     * name fall under one key when the names agree. Example: two expenses linked to a category
     * named 'Casa' and one carrying only category_name 'Casa' give 'Casa' → 3.
     */
    fun getExpenseCountPerCategory(): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        try {
            val db = readableDatabase
            db.rawQuery("""
                SELECT COALESCE(c1.name, c2.name, e.category_name, 'Altro') as cat_name, COUNT(*) as cnt
                FROM expenses e
                LEFT JOIN expense_categories c1 ON e.category_id = c1.id
                LEFT JOIN expense_categories c2 ON e.category_id = c2.server_id
                GROUP BY cat_name
            """.trimIndent(), null).use { cursor ->
                while (cursor.moveToNext()) {
                    map[cursor.getString(0)] = cursor.getInt(1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }

    /**
     * Items in insertion order; expenseId is taken from the argument rather than read from the
     * row.
     */
    fun getExpenseItems(expenseId: Long): List<ExpenseDetailItem> {
        val list = mutableListOf<ExpenseDetailItem>()
        try {
            val db = readableDatabase
            db.rawQuery("SELECT * FROM expense_items WHERE expense_id = ? ORDER BY id ASC", arrayOf(expenseId.toString())).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(ExpenseDetailItem(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        serverId = if (cursor.isNull(cursor.getColumnIndexOrThrow("server_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("server_id")),
                        expenseId = expenseId,
                        description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"))
                    ))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Builds the WHERE clause from whichever filters are set, appending each bound value to args
     * in the same order as its placeholders; limit goes last to match the final LIMIT ?. A
     * category name filter takes precedence over categoryId when both are given.
     */
    fun getExpenses(limit: Int = 100, type: String? = null, categoryId: Long? = null, categoryName: String? = null, startDate: String? = null, endDate: String? = null): List<ExpenseItem> {
        val list = mutableListOf<ExpenseItem>()
        val args = mutableListOf<String>()
        val whereClauses = mutableListOf<String>()
        
        // Blank or 'ALL' turns the type filter off. The value is uppercased because
        // insertOrUpdateExpense stores type uppercased.
        if (!type.isNullOrBlank() && type != "ALL") {
            whereClauses.add("e.type = ?")
            args.add(type.uppercase())
        }
        // The name is compared with the stored name and with both joined category names, so it
        // matches however the expense is linked. 'ALL' and the all-categories label both mean no
        // filter.
        if (!categoryName.isNullOrBlank() && categoryName != "ALL" && categoryName != "Tutte le Categorie") {
            whereClauses.add("(e.category_name = ? OR c1.name = ? OR c2.name = ?)")
            args.add(categoryName)
            args.add(categoryName)
            args.add(categoryName)
        } else if (categoryId != null && categoryId > 0) {
            // Example: categoryId 7 matches rows whose category_id is 7, whether 7 is a local id
            // or the server_id of a category.
            whereClauses.add("(e.category_id = ? OR c1.id = ? OR c2.server_id = ?)")
            args.add(categoryId.toString())
            args.add(categoryId.toString())
            args.add(categoryId.toString())
        }
        // Dates compare as text and both ends are inclusive. A bare-day endDate sorts before the
        // same day followed by a time, so such rows on the last day fall outside the range.
        if (!startDate.isNullOrBlank()) {
            whereClauses.add("e.date >= ?")
            args.add(startDate)
        }
        if (!endDate.isNullOrBlank()) {
            whereClauses.add("e.date <= ?")
            args.add(endDate)
        }

        val whereStr = if (whereClauses.isNotEmpty()) "WHERE ${whereClauses.joinToString(" AND ")}" else ""
        val query = """
            SELECT e.*, 
                   COALESCE(c1.name, c2.name, e.category_name, 'Altro') as category_name
            FROM expenses e
            LEFT JOIN expense_categories c1 ON e.category_id = c1.id
            LEFT JOIN expense_categories c2 ON e.category_id = c2.server_id
            $whereStr
            ORDER BY e.date DESC, e.id DESC
            LIMIT ?
        """.trimIndent()

        // Added after the WHERE values because LIMIT ? is the last placeholder in the query.
        args.add(limit.toString())
        try {
            val db = readableDatabase
            db.rawQuery(query, args.toTypedArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    // getExpenseItems runs one more query per expense while this cursor is open;
                    // with the default limit that can be up to 100 item queries.
                    val eid = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                    val items = getExpenseItems(eid)
                    // payment_method is read through getColumnIndex and falls back to 'Contanti',
                    // the column default, when absent or NULL.
                    val paymentMethodIdx = cursor.getColumnIndex("payment_method")
                    val payMethod = if (paymentMethodIdx >= 0 && !cursor.isNull(paymentMethodIdx)) cursor.getString(paymentMethodIdx) else "Contanti"

                    list.add(ExpenseItem(
                        id = eid,
                        serverId = if (cursor.isNull(cursor.getColumnIndexOrThrow("server_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("server_id")),
                        date = cursor.getString(cursor.getColumnIndexOrThrow("date")),
                        type = cursor.getString(cursor.getColumnIndexOrThrow("type")),
                        amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount")),
                        categoryId = if (cursor.isNull(cursor.getColumnIndexOrThrow("category_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("category_id")),
                        categoryName = cursor.getString(cursor.getColumnIndexOrThrow("category_name")),
                        merchant = cursor.getString(cursor.getColumnIndexOrThrow("merchant")),
                        description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        details = cursor.getString(cursor.getColumnIndexOrThrow("details")),
                        receiptNumber = cursor.getString(cursor.getColumnIndexOrThrow("receipt_number")),
                        paymentMethod = payMethod,
                        attachmentFilename = cursor.getString(cursor.getColumnIndexOrThrow("attachment_filename")),
                        driveFileId = cursor.getString(cursor.getColumnIndexOrThrow("drive_file_id")),
                        driveWebLink = cursor.getString(cursor.getColumnIndexOrThrow("drive_web_link")),
                        syncMoneylover = cursor.getInt(cursor.getColumnIndexOrThrow("sync_moneylover")) == 1,
                        moneyloverTransId = cursor.getString(cursor.getColumnIndexOrThrow("moneylover_trans_id")),
                        synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1,
                        items = items
                    ))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Same projection and mapping as getExpenses for a single id, items included; returns null
     * when no row has the id or the query fails.
     */
    fun getExpenseById(id: Long): ExpenseItem? {
        try {
            val db = readableDatabase
            val query = """
                SELECT e.*, 
                       COALESCE(c1.name, c2.name, e.category_name, 'Altro') as category_name
                FROM expenses e
                LEFT JOIN expense_categories c1 ON e.category_id = c1.id
                LEFT JOIN expense_categories c2 ON e.category_id = c2.server_id
                WHERE e.id = ?
            """.trimIndent()
            db.rawQuery(query, arrayOf(id.toString())).use { cursor ->
                if (cursor.moveToNext()) {
                    val items = getExpenseItems(id)
                    val paymentMethodIdx = cursor.getColumnIndex("payment_method")
                    val payMethod = if (paymentMethodIdx >= 0 && !cursor.isNull(paymentMethodIdx)) cursor.getString(paymentMethodIdx) else "Contanti"

                    return ExpenseItem(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        serverId = if (cursor.isNull(cursor.getColumnIndexOrThrow("server_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("server_id")),
                        date = cursor.getString(cursor.getColumnIndexOrThrow("date")),
                        type = cursor.getString(cursor.getColumnIndexOrThrow("type")),
                        amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount")),
                        categoryId = if (cursor.isNull(cursor.getColumnIndexOrThrow("category_id"))) null else cursor.getLong(cursor.getColumnIndexOrThrow("category_id")),
                        categoryName = cursor.getString(cursor.getColumnIndexOrThrow("category_name")),
                        merchant = cursor.getString(cursor.getColumnIndexOrThrow("merchant")),
                        description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        details = cursor.getString(cursor.getColumnIndexOrThrow("details")),
                        receiptNumber = cursor.getString(cursor.getColumnIndexOrThrow("receipt_number")),
                        paymentMethod = payMethod,
                        attachmentFilename = cursor.getString(cursor.getColumnIndexOrThrow("attachment_filename")),
                        driveFileId = cursor.getString(cursor.getColumnIndexOrThrow("drive_file_id")),
                        driveWebLink = cursor.getString(cursor.getColumnIndexOrThrow("drive_web_link")),
                        syncMoneylover = cursor.getInt(cursor.getColumnIndexOrThrow("sync_moneylover")) == 1,
                        moneyloverTransId = cursor.getString(cursor.getColumnIndexOrThrow("moneylover_trans_id")),
                        synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1,
                        items = items
                    )
                }
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun insertOrUpdateExpense(expense: ExpenseItem): Long {
        // The stored amount is the given amount when positive; otherwise the sum of the item
        // amounts if that sum is positive; otherwise the given amount unchanged. Example: amount 0
        // with items 2.50 and 4.00 stores 6.50; amount 12 with the same items stores 12.
        val calculatedTotal = if (expense.amount > 0.0) expense.amount else expense.items.sumOf { it.amount }.let { if (it > 0) it else expense.amount }
        val db = writableDatabase
        val cv = ContentValues().apply {
            expense.serverId?.let { put("server_id", it) }
            put("date", expense.date)
            // Uppercased on write, which getExpenses' type filter and the 'ENTRATA' test in
            // getExpensesReport depend on.
            put("type", expense.type.uppercase())
            put("amount", calculatedTotal)
            // category_id is written as NULL when absent, so an update can detach a category;
            // category_name is put only when non-null, so an update without a name keeps the
            // stored one.
            if (expense.categoryId != null) put("category_id", expense.categoryId!!) else putNull("category_id")
            expense.categoryName?.let { put("category_name", it) }
            put("merchant", expense.merchant)
            put("description", expense.description)
            put("details", expense.details)
            put("receipt_number", expense.receiptNumber)
            put("payment_method", expense.paymentMethod.ifBlank { "Contanti" })
            put("attachment_filename", expense.attachmentFilename)
            put("drive_file_id", expense.driveFileId)
            put("drive_web_link", expense.driveWebLink)
            put("sync_moneylover", if (expense.syncMoneylover) 1 else 0)
            put("moneylover_trans_id", expense.moneyloverTransId)
            put("synced", if (expense.synced) 1 else 0)
        }

        // Matching stops at id and server_id, with no natural-key lookup, so saving the same new
        // expense twice without ids inserts two rows.
        var existingId: Long? = if (expense.id > 0) expense.id else null
        if (existingId == null && expense.serverId != null) {
            try {
                db.rawQuery("SELECT id FROM expenses WHERE server_id = ?", arrayOf(expense.serverId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) existingId = cursor.getLong(0)
                }
            } catch (e: Exception) { e.printStackTrace() }
        }

        var finalId: Long = -1
        // The update and insert are not wrapped in a try, so database errors here reach the
        // caller.
        if (existingId != null && existingId!! > 0) {
            db.update("expenses", cv, "id = ?", arrayOf(existingId.toString()))
            finalId = existingId!!
        } else {
            finalId = db.insert("expenses", null, cv)
        }

        // Items are replaced as a whole: existing items of the expense are deleted and the given
        // ones inserted. An empty items list leaves stored items untouched, and a failed insert
        // (finalId -1) skips this step.
        if (finalId > 0 && expense.items.isNotEmpty()) {
            try {
                db.delete("expense_items", "expense_id = ?", arrayOf(finalId.toString()))
                expense.items.forEach { item ->
                    val itemCv = ContentValues().apply {
                        item.serverId?.let { put("server_id", it) }
                        put("expense_id", finalId)
                        put("description", item.description)
                        put("amount", item.amount)
                    }
                    db.insert("expense_items", null, itemCv)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return finalId
    }

    /**
     * Items first, then the expense; returns true only when an expense row was removed. Errors are
     * not caught.
     */
    fun deleteExpense(id: Long): Boolean {
        writableDatabase.delete("expense_items", "expense_id = ?", arrayOf(id.toString()))
        val rows = writableDatabase.delete("expenses", "id = ?", arrayOf(id.toString()))
        return rows > 0
    }

    /**
     * One pass over expenses in the inclusive text date range. 'ENTRATA' rows add to income; every
     * other type adds to the expense total and to its category's total. count covers both kinds
     * and period is only copied into the result. Example: one income of 1000 and two expenses of
     * 300 and 200 in the same category give totalExpense 500, netFlow 500, count 3 and one
     * breakdown entry of 500.
     */
    fun getExpensesReport(startDate: String, endDate: String, period: String = "month"): ExpensesReport {
        var totalExpense = 0.0
        var totalIncome = 0.0
        val categoryMap = mutableMapOf<String, Double>()
        var count = 0

        try {
            val db = readableDatabase
            db.rawQuery("""
                SELECT e.type, e.amount, COALESCE(c1.name, c2.name, e.category_name, 'Altro') as category_name
                FROM expenses e
                LEFT JOIN expense_categories c1 ON e.category_id = c1.id
                LEFT JOIN expense_categories c2 ON e.category_id = c2.server_id
                WHERE e.date >= ? AND e.date <= ?
            """.trimIndent(), arrayOf(startDate, endDate)).use { cursor ->
                while (cursor.moveToNext()) {
                    count++
                    val type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
                    val amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"))
                    val categoryName = cursor.getString(cursor.getColumnIndexOrThrow("category_name"))

                    // Compared case-sensitively; rows written through insertOrUpdateExpense are
                    // uppercased, so they match.
                    if (type == "ENTRATA") {
                        totalIncome += amount
                    } else {
                        totalExpense += amount
                        categoryMap[categoryName] = (categoryMap[categoryName] ?: 0.0) + amount
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ExpensesReport(
            period = period,
            startDate = startDate,
            endDate = endDate,
            totalExpense = totalExpense,
            totalIncome = totalIncome,
            netFlow = totalIncome - totalExpense,
            expensesCount = count,
            categoryBreakdown = categoryMap
        )
    }
}
