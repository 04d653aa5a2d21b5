#!/usr/bin/env bash
# Makes, once per build tree, the HTTPS stand-in's own key and certificate for the public API
# names it answers for, and a trust store holding that certificate for the app's JVM.
set -euo pipefail
d=target/stub-tls
[ -f "$d/trust.p12" ] && exit 0
mkdir -p "$d"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=stub-apis \
  -ext SAN=dns:ipwho.is,dns:api.ipify.org,dns:api.coingecko.com,dns:api.binance.com,dns:api.bybit.com \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$d/server.p12" -storepass changeit -file "$d/stub.cer"
keytool -importcert -noprompt -alias stub -file "$d/stub.cer" -keystore "$d/trust.p12" \
  -storetype PKCS12 -storepass changeit
