#!/usr/bin/env bash
# Makes, idempotently, what the Sheets stand-in (SheetsStandIn.java) and the app need to reach it:
# the server's self-signed certificate, trusted by this JDK; a hosts file that names
# sheets.localhost; and the service-account key file that GSheets reads from the app's assets,
# pointing at the stand-in (kept out of git: a real deployment puts its own key there).
set -e
here=$(cd "$(dirname "$0")" && pwd)
gen=$here/gen
asset=$here/../../src/main/assets/pool-ServiceAcct-PrivateKey.json
mkdir -p "$gen"
[ -f "$gen/keystore.p12" ] || keytool -genkeypair -noprompt -keystore "$gen/keystore.p12" -storetype PKCS12 \
    -storepass standin -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=sheets.localhost -ext SAN=dns:sheets.localhost
keytool -exportcert -rfc -keystore "$gen/keystore.p12" -storepass standin -alias standin -file "$gen/standin.pem"
keytool -delete -cacerts -storepass changeit -alias pool-sheets-standin >/dev/null 2>&1 || true
keytool -importcert -noprompt -cacerts -storepass changeit -alias pool-sheets-standin -file "$gen/standin.pem"
echo "127.0.0.1 localhost sheets.localhost" > "$gen/hosts"
if [ ! -f "$asset" ]; then
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$gen/key.pem" 2>/dev/null
    cat > "$asset" <<JSON
{
  "type": "service_account",
  "project_id": "pool-standin",
  "private_key_id": "standin",
  "private_key": "$(awk '{printf "%s\\n", $0}' "$gen/key.pem")",
  "client_email": "pool@pool-standin.iam.gserviceaccount.com",
  "client_id": "100000000000000000001",
  "universe_domain": "localhost:18443"
}
JSON
fi
