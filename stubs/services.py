#!/usr/bin/env python3
"""HTTPS front for the stand-ins of the outside services the app's engines call at fixed addresses
(Google sign-in, Gmail and Tasks in google.py, Money Lover in moneylover.py, Gemini in gemini.py).
It is not any of those services: one loopback server that picks the stand-in by the request's Host.

Run: python3 stubs/services.py PORT CERT KEY MAILBOX_DIR
The JVM reaches it by mapping the services' host names to 127.0.0.1 (-Djdk.net.hosts.file) and by
trusting CERT (-Djavax.net.ssl.trustStore); stubs/make-tls.sh makes both.
"""
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import gemini  # noqa: E402
import google  # noqa: E402
import moneylover  # noqa: E402

HOSTS = {
    "oauth2.googleapis.com": google, "accounts.google.com": google, "www.googleapis.com": google,
    "gmail.googleapis.com": google, "tasks.googleapis.com": google,
    "api.moneylover.me": moneylover, "generativelanguage.googleapis.com": gemini,
}
LOCK = threading.Lock()


class Request:
    def __init__(self, handler, method):
        url = urlparse(handler.path)
        self.method, self.path = method, url.path
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.headers = handler.headers
        self.raw = handler.rfile.read(int(handler.headers.get("Content-Length") or 0))

    def json(self):
        return json.loads(self.raw or b"{}")

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.raw.decode()).items()}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def serve(self, method):
        module = HOSTS.get(self.headers.get("Host", "").split(":")[0])
        req = Request(self, method)
        with LOCK:
            code, body, headers = module.handle(req) if module else (404, {"error": "unknown host"}, {})
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Type", headers.get("Content-Type", "application/json"))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def do_PATCH(self):
        self.serve("PATCH")


if __name__ == "__main__":
    port, cert, key, mailbox = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[4]
    google.MAILBOX = mailbox
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"service stand-ins on 127.0.0.1:{port}", flush=True)
    server.serve_forever()
