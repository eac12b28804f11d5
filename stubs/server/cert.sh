#!/usr/bin/env bash
# Stand-in backend: makes its key and certificate (a SAN for each name in stubs/server/hosts) and the trust store
# that the test and start JVMs get. Run by Maven in generate-test-resources; the files stay in target/server.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/server
[ target/server/truststore.p12 -nt stubs/server/hosts ] && exit 0
rm -f "$out"/*.p12 "$out"/backend.cer
mkdir -p "$out"
san=$(awk '!/^#/ && NF > 1 && $2 != "localhost" { printf "%sdns:%s", (n++ ? "," : ""), $2 }' stubs/server/hosts)
keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -alias backend \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=reloj.servidor.example -ext "san=$san"
keytool -exportcert -rfc -keystore "$out/server.p12" -storepass changeit -alias backend -file "$out/backend.cer"
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias backend -file "$out/backend.cer"
