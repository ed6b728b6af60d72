#!/usr/bin/env bash
# Generates a self-signed TLS key pair for the local test server and a trust store
# holding only its certificate. Runs in phase generate-test-resources. Idempotent:
# does nothing when both files exist. Also writes the hosts file that points the app's fixed
# hosts at the replacement server's loopback address (-Djdk.net.hosts.file, see pom.xml).
# Usage: test-tls.sh <build-dir> [loopback address, default 127.0.0.1]
set -euo pipefail
DIR="$1/test-tls"
KS="$DIR/server.p12"; TS="$DIR/truststore.p12"; PW=changeit
mkdir -p "$DIR"
printf '127.0.0.1 localhost\n%s production.example testing.example alternate.example qa-server.example vh-server.example nexo-cloud.example\n' \
  "${2:-127.0.0.1}" > "$DIR/hosts"
[[ -s "$KS" && -s "$TS" ]] && exit 0
rm -f "$KS" "$TS" "$DIR/server.crt"
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
"$KEYTOOL" -genkeypair -keystore "$KS" -storetype PKCS12 -storepass $PW -keypass $PW \
  -alias server -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=production.example \
  -ext SAN=dns:production.example,dns:testing.example,dns:alternate.example,dns:qa-server.example,dns:vh-server.example,dns:nexo-cloud.example,dns:localhost,ip:127.0.0.1
"$KEYTOOL" -exportcert -keystore "$KS" -storepass $PW -alias server -rfc -file "$DIR/server.crt"
"$KEYTOOL" -importcert -noprompt -keystore "$TS" -storetype PKCS12 -storepass $PW \
  -alias local-test-server -file "$DIR/server.crt"
