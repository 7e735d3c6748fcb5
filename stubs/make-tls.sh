#!/usr/bin/env bash
# Makes what a JVM needs to reach stubs/services.py in place of the real services, into $1: a
# self-signed certificate for their host names (cert.pem, key.pem), a trust store holding it
# (truststore.jks, password "changeit") and a hosts file mapping the names to 127.0.0.1.
set -euo pipefail
out=$1
hosts="oauth2.googleapis.com accounts.google.com www.googleapis.com gmail.googleapis.com tasks.googleapis.com api.moneylover.me generativelanguage.googleapis.com"
mkdir -p "$out"
[ -f "$out/truststore.jks" ] && exit 0
san=$(printf 'DNS:%s,' $hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=home-agent-stand-ins" \
  -addext "subjectAltName=${san%,}" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stand-ins -file "$out/cert.pem" -keystore "$out/truststore.jks" -storepass changeit >/dev/null
{ echo "127.0.0.1 localhost $(hostname)"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$out/hosts"
