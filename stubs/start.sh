#!/usr/bin/env bash
# Starts the app against the stand-in server: runs stubs/widget_api.py on 127.0.0.1:443 with a
# certificate made now, points the app's JVM at it (hosts file and trust store; no URL changes),
# runs the host class SuperAgendaHost, which prints what the app and its five widgets show, then
# stops the stub.
# Usage: stubs/start.sh [agenda data file]    (default: stubs/agenda.json)
set -euo pipefail
cd "$(dirname "$0")/.."
data=$(realpath "${1:-stubs/agenda.json}")
work=$PWD/target/stub
mkdir -p "$work"

openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=agenda.example" \
    -addext "subjectAltName=DNS:agenda.example,DNS:app.example,DNS:planner-app.example" \
    -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
rm -f "$work/trust.p12"
keytool -importcert -noprompt -alias widget-api -file "$work/cert.pem" \
    -keystore "$work/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null
printf '127.0.0.1 localhost\n127.0.0.1 agenda.example app.example planner-app.example\n' > "$work/hosts"

python3 stubs/widget_api.py "$data" "$work/cert.pem" "$work/key.pem" &
stub=$!
trap 'kill $stub' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done

mvn -q -B test -Dtest=SuperAgendaHost -Dhost.args="-Djdk.net.hosts.file=$work/hosts \
-Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
