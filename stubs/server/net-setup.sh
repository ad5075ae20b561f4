#!/usr/bin/env bash
# Makes DIR/hosts (for -Djdk.net.hosts.file), DIR/server.p12 (key + self-signed cert for the
# replacement servers) and DIR/truststore.p12 (that cert, for -Djavax.net.ssl.trustStore). Idempotent.
# Usage: net-setup.sh DIR
set -euo pipefail
mkdir -p "$1"; D="$(cd "$1" && pwd)"
NAMES="hq.sinajs.cn www.stocklist.example guba.eastmoney.com xueqiu.com cn.investing.com graph.qq.com service.app-backend.example service.stockapp.example www.app-backend.example"
{ echo "127.0.0.1 localhost $(hostname)"; for n in $NAMES; do echo "127.0.0.1 $n"; done; } > "$D/hosts"
if [ ! -f "$D/truststore.p12" ]; then
  rm -f "$D/server.p12" "$D/server.crt"
  SAN="dns:localhost,ip:127.0.0.1"; for n in $NAMES; do SAN="$SAN,dns:$n"; done
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=fake-upstream" -ext "SAN=$SAN" \
    -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias server -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.crt"
  keytool -importcert -alias fake-upstream -file "$D/server.crt" -noprompt \
    -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit
fi
