#!/usr/bin/env python3
"""Stand-in for the Home Agent backend server: a small working replacement, written from the app's
own calls (data/sync and SyncEngine), not the real server.

It keeps what the app sends in memory and answers from it: ids are assigned, the lists that syncAll
reads are built from the stored rows, edits, deletes and toggles are applied, uploaded files are kept
and served back under /api/files/<name>. The server's outside work that can't be had here (mailbox
rescan, Google Drive, the AI reading of receipts and of AdER PDFs) is answered plainly from what is
sent: a file's name, and an amount or a date found in its text.

GET /api/_state returns the whole store, for tests.

Run: python3 stubs/backend.py PORT   (listens on 127.0.0.1)
"""
import email.parser
import email.policy
import json
import re
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
STATE = {
    "next_id": 1, "bills": [], "recurring": [], "vehicles": [], "cartelle": [], "piani": [],
    "categories": [], "expenses": [], "files": {}, "settings": {}, "google_token": None, "user": None,
    "sessions": [], "moneylover": None, "notifications": [], "devices": [], "calls": [],
}
DATE = re.compile(r"\b(\d{4}-\d{2}-\d{2}|\d{2}/\d{2}/\d{4})\b")
AMOUNT = re.compile(r"(?:EUR|€)\s*(\d+(?:[.,]\d{1,2})?)|(\d+[.,]\d{2})\s*(?:EUR|€)")


def new_id():
    STATE["next_id"] += 1
    return STATE["next_id"] - 1


def find(rows, key, value):
    return next((r for r in rows if str(r.get(key)) == str(value)), None)


def iso(date):
    return "-".join(reversed(date.split("/"))) if "/" in date else date


def read_text(data):
    """Text for the plain readers: the file's bytes as Latin-1 (a PDF's uncompressed text)."""
    return data.decode("latin-1", "replace")


def first_amount(text):
    m = AMOUNT.search(text)
    return float((m.group(1) or m.group(2)).replace(",", ".")) if m else 0.0


def first_date(text):
    m = DATE.search(text)
    return iso(m.group(1)) if m else time.strftime("%Y-%m-%d")


def boolish(v):
    return v in (True, 1, "1", "true", "True")


def num(v, cast=float):
    try:
        return cast(v) if v not in (None, "") else None
    except ValueError:
        return None


def expense_from(fields, row=None):
    row = row if row is not None else {"id": new_id(), "items": []}
    for k in ("date", "type", "category_name", "business_name", "expense_details", "receipt_number",
              "payment_method", "drive_file_id", "drive_web_link"):
        if fields.get(k) not in (None, ""):
            row[k] = fields[k]
    row["total_amount"] = num(fields.get("total_amount") or fields.get("amount")) or row.get("total_amount", 0.0)
    row["category_id"] = num(fields.get("category_id"), int) or row.get("category_id")
    row["sync_moneylover"] = 1 if boolish(fields.get("sync_moneylover", True)) else 0
    items = fields.get("items")
    if items:
        row["items"] = json.loads(items) if isinstance(items, str) else items
    name = fields.get("receipt_filename") or fields.get("attachment_filename")
    if name:
        row["receipt_filename"] = name
    return row


def status_json():
    s, g, ml = STATE["settings"], STATE["google_token"] or {}, STATE["moneylover"] or {}
    flag = lambda k: s.get(k, True)
    return {
        "version": "2.0.0", "port": SERVER_PORT,
        "google": {"connected": bool(g), "email": g.get("account"), "mail_enabled": flag("gmail_enabled"),
                   "tasks_enabled": flag("google_tasks_enabled"), "drive_enabled": flag("google_drive_enabled")},
        "moneylover": {"connected": bool(ml), "enabled": flag("moneylover_enabled"),
                       "email": ml.get("email"), "wallet": ml.get("wallet")},
        "settings": {k: flag(k) for k in ("gmail_enabled", "google_tasks_enabled", "moneylover_enabled", "google_drive_enabled")},
    }


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, obj, code=200):
        data = obj if isinstance(obj, bytes) else json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/octet-stream" if isinstance(obj, bytes) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        """JSON body as a dict, or multipart form as (fields, [(filename, bytes)])."""
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            fields, files = {}, []
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    files.append((part.get_filename(), part.get_payload(decode=True)))
                else:
                    fields[name] = part.get_payload(decode=True).decode()
            return fields, files
        return json.loads(raw or b"{}")

    def keep(self, files):
        for name, data in files:
            STATE["files"][name] = data
        return [n for n, _ in files]

    def do_GET(self):
        with LOCK:
            self.route("GET")

    def do_POST(self):
        with LOCK:
            self.route("POST")

    def do_DELETE(self):
        with LOCK:
            self.route("DELETE")

    def route(self, method):
        url = urlparse(self.path)
        path, query = url.path, parse_qs(url.query)
        STATE["calls"].append(f"{method} {path}")
        handler = ROUTES.get((method, path))
        if handler is None:
            for (m, prefix), h in PREFIX_ROUTES.items():
                if m == method and path.startswith(prefix):
                    return h(self, path[len(prefix):])
            return self.reply({"error": "not found"}, 404)
        return handler(self, query)

    # ---- auth, admin, status
    def google_login(self, _):
        b = self.body()
        STATE["google_token"] = {"client_id": b.get("client_id"), "client_secret": b.get("client_secret"),
                                 "refresh_token": b.get("refresh_token"), "account": b.get("email")}
        STATE["user"] = {"email": b.get("email"), "name": b.get("name")}
        token = uuid.uuid4().hex
        STATE["sessions"].append(token)
        self.reply({"token": token, "email": b.get("email"), "name": b.get("name")})

    def logout(self, _):
        self.body()
        STATE["sessions"].clear()
        self.reply({"success": True})

    def google_token(self, _):
        s = STATE["settings"]
        self.reply({"token": STATE["google_token"], "query": s.get("gmail_query"),
                    "gemini_api_key": s.get("gemini_api_key"), "gemini_model": s.get("gemini_model")})

    def admin_settings(self, _):
        STATE["settings"].update(self.body())
        self.reply({"success": True, "settings": STATE["settings"]})

    def moneylover(self, _):
        STATE["moneylover"] = self.body()
        self.reply({"success": True})

    def plain_ok(self, _):
        self.body()
        self.reply({"success": True})

    def rescan(self, _):
        days = self.body().get("days")
        self.reply({"success": True, "message": f"Scansione di {days} giorni registrata"})

    def drive_test(self, _):
        self.body()
        name = f"homeagent_drive_test_{int(time.time())}.txt"
        STATE["files"][name] = b"Home Agent drive test"
        self.reply({"success": True, "message": "Scrittura di prova eseguita", "file_name": name})

    def drive_migrate(self, _):
        self.body()
        self.reply({"success": True, "total_migrated": len(STATE["files"])})

    # ---- notifications
    def notify_test(self, _):
        self.body()
        STATE["notifications"].append({"id": new_id(), "title": "Notifica di test", "message": "Push di prova",
                                       "category": "system", "is_read": 0, "created_at": time.strftime("%Y-%m-%d %H:%M:%S")})
        self.reply({"success": True})

    def register_device(self, _):
        b = self.body()
        STATE["devices"] = [d for d in STATE["devices"] if d["fcm_token"] != b.get("fcm_token")] + [b]
        self.reply({"success": True})

    def notifications(self, query):
        rows = STATE["notifications"]
        if query.get("unread_only", ["false"])[0] == "true":
            rows = [n for n in rows if not n["is_read"]]
        self.reply(rows[-int(query.get("limit", ["50"])[0]):][::-1])

    def unread(self, _):
        self.reply({"unread_count": sum(1 for n in STATE["notifications"] if not n["is_read"])})

    def mark_read(self, _):
        b = self.body()
        for n in STATE["notifications"]:
            if b.get("all") or n["id"] == b.get("id"):
                n["is_read"] = 1
        self.reply({"success": True})

    # ---- bills and recurring plans
    def bills(self, _):
        self.reply({"bills": STATE["bills"]})

    def bills_manual(self, _):
        b = self.body()
        if b.get("frequency", "none") == "none":
            row = {"id": new_id(), "provider": b.get("name"), "service_type": b.get("service_type"),
                   "amount": b.get("amount"), "due_date": b.get("due_date"), "description": b.get("description"),
                   "is_paid": bool(b.get("is_paid")), "payment_date": b.get("payment_date")}
            STATE["bills"].append(row)
            return self.reply({"success": True, "bill_id": row["id"]})
        row = dict(b, id=new_id(), is_active=1, current_occurrence=0)
        STATE["recurring"].append(row)
        self.reply({"success": True, "recurring_id": row["id"]})

    def bills_delete(self, _):
        b = self.body()
        match = lambda r: (r["id"] == b["id"]) if "id" in b else (
            r["provider"] == b.get("provider") and str(r["due_date"])[:10] == str(b.get("due_date"))[:10]
            and abs(float(r["amount"]) - float(b.get("amount", 0))) < 0.05)
        before = len(STATE["bills"])
        STATE["bills"] = [r for r in STATE["bills"] if not match(r)]
        # A bill the server never had is already gone: the deletion still succeeds.
        self.reply({"success": True, "deleted": before - len(STATE["bills"])})

    def bills_pay(self, _):
        b = self.body()
        row = find(STATE["bills"], "id", b.get("id"))
        if row is None:
            return self.reply({"error": "bolletta non trovata"}, 404)
        row.update(is_paid=True, payment_date=b.get("payment_date"))
        self.reply({"success": True})

    def bills_upload(self, _):
        """An uploaded PDF read plainly: an AdER statement becomes a cartella named after the file."""
        _, files = self.body()
        for name, data in files:
            STATE["files"][name] = data
            text = read_text(data)
            STATE["cartelle"].append({"doc_id": name.rsplit(".", 1)[0], "descrizione": f"Prospetto {name}",
                                      "amount": first_amount(text), "due_date": first_date(text),
                                      "pdf_filename": name, "saldata": False})
        self.reply({"success": True, "files": [n for n, _ in files]})

    def recurring(self, _):
        self.reply({"recurring_payments": STATE["recurring"]})

    def recurring_edit(self, _):
        b = self.body()
        row = find(STATE["recurring"], "id", b.get("id"))
        if row is None:
            return self.reply({"error": "piano non trovato"}, 404)
        row.update(b)
        self.reply({"success": True})

    def recurring_delete(self, _):
        pid = self.body().get("id")
        STATE["recurring"] = [r for r in STATE["recurring"] if r["id"] != pid]
        self.reply({"success": True})

    def recurring_toggle(self, _):
        row = find(STATE["recurring"], "id", self.body().get("id"))
        if row is None:
            return self.reply({"error": "piano non trovato"}, 404)
        row["is_active"] = 0 if row["is_active"] else 1
        self.reply({"success": True, "is_active": row["is_active"]})

    # ---- vehicles
    def vehicles(self, _):
        self.reply(STATE["vehicles"])

    def vehicle_save(self, _):
        b = self.body()
        row = find(STATE["vehicles"], "id", b.get("id"))
        if row is None:
            STATE["vehicles"].append(dict(b, payments=[]))
        else:
            row.update(b)
        self.reply({"success": True})

    def vehicle_delete(self, _):
        vid = self.body().get("id")
        STATE["vehicles"] = [v for v in STATE["vehicles"] if v["id"] != vid]
        self.reply({"success": True})

    def vehicle_odometer(self, _):
        b = self.body()
        row = find(STATE["vehicles"], "id", b.get("vehicle_id"))
        if row is None:
            return self.reply({"error": "veicolo non trovato"}, 404)
        row["current_odometer_km"] = b.get("current_odometer_km")
        self.reply({"success": True})

    def payment(self, pid):
        return next((p for v in STATE["vehicles"] for p in v["payments"] if str(p["id"]) == str(pid)), None)

    def payment_update(self, _):
        b = self.body()
        vehicle = find(STATE["vehicles"], "id", b.get("vehicle_id"))
        if vehicle is None:
            return self.reply({"error": "veicolo non trovato"}, 404)
        row = self.payment(b.get("id"))
        if row is None:
            row = {"id": b.get("id") or new_id()}
            vehicle["payments"].append(row)
        row.update({k: b[k] for k in ("payment_type", "amount", "payment_date", "km", "description") if k in b})
        self.reply({"success": True, "id": row["id"]})

    def payment_delete(self, _):
        pid = self.body().get("id")
        for v in STATE["vehicles"]:
            v["payments"] = [p for p in v["payments"] if p["id"] != pid]
        self.reply({"success": True})

    def payment_receipt(self, _):
        fields, files = self.body()
        names = self.keep(files)
        row = self.payment(fields.get("payment_id"))
        if row is not None and names:
            row["receipt_pdf_filename"] = names[0]
        self.reply({"success": True, "filename": names[0] if names else None})

    # ---- AdER
    def ader_status(self, _):
        out = lambda c: {k: v for k, v in c.items() if k != "saldata"}
        self.reply({"cartelle_da_saldare": [out(c) for c in STATE["cartelle"] if not c["saldata"]],
                    "cartelle_saldate": [out(c) for c in STATE["cartelle"] if c["saldata"]],
                    "piani_rateizzazioni": STATE["piani"]})

    def ader_receipt(self, _):
        fields, files = self.body()
        names = self.keep(files)
        plan = find(STATE["piani"], "doc_id", fields.get("cartella_id"))
        rata = find(plan["rate"], "numero_rata", fields.get("numero_rata")) if plan else None
        if rata is not None:
            rata.update(stato="SALDATA", data_pagamento=fields.get("payment_date"), ricevuta_filename=names[0] if names else None)
        self.reply({"success": True})

    def cartella_receipt(self, _):
        fields, files = self.body()
        names = self.keep(files)
        row = find(STATE["cartelle"], "doc_id", fields.get("cartella_id"))
        if row is not None:
            row.update(saldata=True, payment_date=fields.get("payment_date"), ricevuta_filename=names[0] if names else None)
        self.reply({"success": True})

    # ---- expenses and categories
    def categories(self, _):
        self.reply({"categories": STATE["categories"]})

    def category_create(self, _):
        b = self.body()
        row = find(STATE["categories"], "name", b.get("name"))
        if row is None:
            row = {"id": new_id(), "name": b.get("name"), "is_default": 0}
            STATE["categories"].append(row)
        row.update(color=b.get("color"), icon=b.get("icon"))
        self.reply({"success": True, "category": dict(row, server_id=row["id"], is_default=bool(row["is_default"]))})

    def category_delete(self, cid):
        before = len(STATE["categories"])
        STATE["categories"] = [c for c in STATE["categories"] if str(c["id"]) != cid]
        self.reply({"success": True}, 200 if len(STATE["categories"]) < before else 404)

    def expenses(self, query):
        self.reply({"expenses": STATE["expenses"][-int(query.get("limit", ["500"])[0]):]})

    def expense_create(self, _):
        fields, files = self.body()
        names = self.keep(files)
        row = expense_from(dict(fields, receipt_filename=names[0]) if names else fields)
        STATE["expenses"].append(row)
        self.reply({"success": True, "expense": row})

    def expense_update(self, _):
        fields, files = self.body()
        row = find(STATE["expenses"], "id", fields.get("id"))
        if row is None:
            return self.reply({"error": "spesa non trovata"}, 404)
        names = self.keep(files)
        expense_from(dict(fields, receipt_filename=names[0]) if names else fields, row)
        self.reply({"success": True, "expense": row})

    def expense_delete(self, eid):
        before = len(STATE["expenses"])
        STATE["expenses"] = [e for e in STATE["expenses"] if str(e["id"]) != eid]
        self.reply({"success": True}, 200 if len(STATE["expenses"]) < before else 404)

    def expense_batch(self, _):
        rows = [expense_from(e) for e in self.body().get("expenses", [])]
        STATE["expenses"].extend(rows)
        self.reply({"success": True, "expenses": rows})

    def analyze_receipt(self, _):
        """Read plainly: merchant from the file name, amount and date from the file's text."""
        _, files = self.body()
        names = self.keep(files)
        if not files:
            return self.reply({"success": False, "error": "Nessun file ricevuto"})
        results = [{"filename": name, "merchant": re.sub(r"[_-]+", " ", name.rsplit(".", 1)[0]).strip(),
                    "amount": first_amount(read_text(data)), "date": first_date(read_text(data)), "type": "SPESA"}
                   for name, data in files]
        self.reply({"success": True, "results": results, "files": names})

    def file(self, name):
        data = STATE["files"].get(name)
        self.reply(data, 200) if data is not None else self.reply({"error": "file non trovato"}, 404)

    def state(self, _):
        self.reply({k: v for k, v in STATE.items() if k != "files"} | {"files": sorted(STATE["files"])})


ROUTES = {
    ("GET", "/api/status"): lambda h, q: h.reply({"status": "ok"}),
    ("GET", "/api/_state"): Handler.state,
    ("GET", "/api/system/status"): lambda h, q: h.reply(status_json()),
    ("POST", "/api/auth/google/token"): Handler.google_login,
    ("POST", "/api/auth/logout"): Handler.logout,
    ("POST", "/api/auth/moneylover"): Handler.moneylover,
    ("GET", "/api/admin/google_token"): Handler.google_token,
    ("POST", "/api/admin/settings"): Handler.admin_settings,
    ("POST", "/api/admin/tasks/sync-all"): Handler.plain_ok,
    ("POST", "/api/moneylover/sync-all"): Handler.plain_ok,
    ("POST", "/api/admin/drive/test"): Handler.drive_test,
    ("POST", "/api/admin/drive/migrate"): Handler.drive_migrate,
    ("POST", "/api/notifications/test"): Handler.notify_test,
    ("POST", "/api/notifications/register-device"): Handler.register_device,
    ("GET", "/api/notifications"): Handler.notifications,
    ("GET", "/api/notifications/unread-count"): Handler.unread,
    ("POST", "/api/notifications/mark-read"): Handler.mark_read,
    ("GET", "/api/bills"): Handler.bills,
    ("POST", "/api/bills/manual"): Handler.bills_manual,
    ("POST", "/api/bills/delete"): Handler.bills_delete,
    ("POST", "/api/bills/pay"): Handler.bills_pay,
    ("POST", "/api/bills/rescan"): Handler.rescan,
    ("POST", "/api/bills/upload"): Handler.bills_upload,
    ("GET", "/api/bills/recurring"): Handler.recurring,
    ("POST", "/api/bills/recurring/edit"): Handler.recurring_edit,
    ("POST", "/api/bills/recurring/delete"): Handler.recurring_delete,
    ("POST", "/api/bills/recurring/toggle"): Handler.recurring_toggle,
    ("GET", "/api/vehicles"): Handler.vehicles,
    ("POST", "/api/vehicles/save"): Handler.vehicle_save,
    ("POST", "/api/vehicles/delete"): Handler.vehicle_delete,
    ("POST", "/api/vehicles/update-odometer"): Handler.vehicle_odometer,
    ("POST", "/api/vehicles/payments/update"): Handler.payment_update,
    ("POST", "/api/vehicles/payments/delete"): Handler.payment_delete,
    ("POST", "/api/vehicles/payments/upload-receipt"): Handler.payment_receipt,
    ("GET", "/api/ader/status"): Handler.ader_status,
    ("POST", "/api/ader/upload-receipt"): Handler.ader_receipt,
    ("POST", "/api/ader/cartella/upload-receipt"): Handler.cartella_receipt,
    ("GET", "/api/expenses/categories"): Handler.categories,
    ("POST", "/api/expenses/categories"): Handler.category_create,
    ("GET", "/api/expenses"): Handler.expenses,
    ("POST", "/api/expenses"): Handler.expense_create,
    ("POST", "/api/expenses/update"): Handler.expense_update,
    ("POST", "/api/expenses/batch"): Handler.expense_batch,
    ("POST", "/api/expenses/analyze_receipt"): Handler.analyze_receipt,
}
PREFIX_ROUTES = {
    ("DELETE", "/api/expenses/categories/"): Handler.category_delete,
    ("DELETE", "/api/expenses/"): Handler.expense_delete,
    ("GET", "/api/files/"): Handler.file,
}

if __name__ == "__main__":
    SERVER_PORT = int(sys.argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", SERVER_PORT), Handler)
    print(f"backend stand-in on 127.0.0.1:{SERVER_PORT}", flush=True)
    server.serve_forever()
