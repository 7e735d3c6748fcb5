-- The seed database that AppDatabaseHelper.ensureSeedDatabase copies on first start: the schema
-- and default settings that AppDatabaseHelper itself creates (onCreate, onOpen), the default
-- expense categories, and one paid bill, so that its rule "empty bills table -> reset from the seed"
-- does not reset the data at every getInstance.
-- Made with: sqlite3 src/main/assets/home_agent_seed.db < src/main/seed/home_agent_seed.sql
PRAGMA user_version = 5;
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
CREATE TABLE IF NOT EXISTS settings (
    key TEXT PRIMARY KEY,
    value TEXT
    );
CREATE TABLE IF NOT EXISTS pending_deleted_bills (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    provider TEXT,
    due_date TEXT,
    amount REAL
    );
CREATE TABLE IF NOT EXISTS processed_emails (
    message_id TEXT PRIMARY KEY,
    internal_date INTEGER,
    subject TEXT,
    sender TEXT,
    status TEXT,
    processed_at TEXT
    );
INSERT OR IGNORE INTO settings (key, value) VALUES ('server_ip', 'home-agent.example');
INSERT OR IGNORE INTO settings (key, value) VALUES ('server_port', '443');
INSERT OR IGNORE INTO settings (key, value) VALUES ('last_sync_time', 'Pre-caricato');
CREATE TABLE IF NOT EXISTS expense_categories (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    name TEXT NOT NULL UNIQUE,
    icon TEXT NOT NULL DEFAULT 'receipt',
    color TEXT NOT NULL DEFAULT '#3B82F6',
    is_default INTEGER NOT NULL DEFAULT 0,
    synced INTEGER NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS expenses (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    date TEXT NOT NULL,
    type TEXT NOT NULL DEFAULT 'SPESA',
    amount REAL NOT NULL,
    category_id INTEGER,
    merchant TEXT,
    description TEXT,
    details TEXT,
    receipt_number TEXT,
    payment_method TEXT DEFAULT 'Contanti',
    attachment_filename TEXT,
    drive_file_id TEXT,
    drive_web_link TEXT,
    sync_moneylover INTEGER NOT NULL DEFAULT 1,
    moneylover_trans_id TEXT,
    synced INTEGER NOT NULL DEFAULT 1,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    FOREIGN KEY (category_id) REFERENCES expense_categories(id) ON DELETE SET NULL
);
CREATE TABLE IF NOT EXISTS expense_items (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER,
    expense_id INTEGER NOT NULL,
    description TEXT NOT NULL,
    amount REAL NOT NULL DEFAULT 0.0,
    FOREIGN KEY (expense_id) REFERENCES expenses(id) ON DELETE CASCADE
);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Spese Dentista / Visite Mediche', 'medical_services', '#EF4444', 1, 1);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Alimentari & Spesa', 'shopping_cart', '#10B981', 1, 1);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Ristoranti & Bar', 'restaurant', '#F59E0B', 1, 1);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Shopping & Abbigliamento', 'checkroom', '#8B5CF6', 1, 1);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Casa & Manutenzione', 'home', '#3B82F6', 1, 1);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Trasporti & Carburante', 'directions_car', '#6366F1', 1, 1);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Svago & Viaggi', 'flight', '#EC4899', 1, 1);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Stipendio & Entrate', 'payments', '#10B981', 1, 1);
INSERT INTO expense_categories (name, icon, color, is_default, synced) VALUES ('Altro', 'receipt', '#6B7280', 1, 1);
ALTER TABLE bills ADD COLUMN drive_file_id TEXT;
ALTER TABLE bills ADD COLUMN drive_web_link TEXT;
ALTER TABLE bills ADD COLUMN receipt_drive_file_id TEXT;
ALTER TABLE bills ADD COLUMN receipt_drive_web_link TEXT;
ALTER TABLE ader_rate ADD COLUMN receipt_drive_file_id TEXT;
ALTER TABLE ader_rate ADD COLUMN receipt_drive_web_link TEXT;
ALTER TABLE vehicle_payments ADD COLUMN receipt_drive_file_id TEXT;
ALTER TABLE vehicle_payments ADD COLUMN receipt_drive_web_link TEXT;
ALTER TABLE expenses ADD COLUMN category_name TEXT;
INSERT INTO bills (provider, service_type, reference_period, amount, due_date, is_paid, payment_date, description, synced) VALUES ('Bolletta di esempio', 'luce', '2026-01', 45.0, '2026-02-15', 1, '2026-02-10', 'Bolletta del seed', 1);
