#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): makes what runs and tests need to reach the
# chat server stand-in (stubs/main/chatserver) on this machine: a self-signed certificate for the
# chat host names (server.p12), a trust store holding it (truststore.p12), and a hosts file that
# points the stand-in organisation's chat host at 127.0.0.1 (for -Djdk.net.hosts.file).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/chat-server
mkdir -p "$out"
# The SDK's default chat host domain, as DranebexCore names it.
domain=$(sed -n 's/.*dranebexOptions?.hostDomain ?: "\([^"]*\)".*/\1/p' src/main/java/com/dranebex/core/DranebexCore.kt)
if [ ! -f "$out/server.p12" ]; then
  keytool -genkeypair -alias chat -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=*.api.$domain" \
    -ext "SAN=dns:*.api.$domain,ip:127.0.0.1" -keystore "$out/server.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias chat -keystore "$out/server.p12" -storepass changeit -file "$out/chat.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias chat -file "$out/chat.cer" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 localhost\n127.0.0.1 extra.api.%s\n' "$domain" > "$out/hosts"
