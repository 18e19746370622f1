#!/bin/sh
# Stand-in backend: makes the one self-signed certificate (keystore for the server, trust store for
# the test JVM) with a SAN for every name in ./hosts. Run it again after adding names to ./hosts.
set -e
cd "$(dirname "$0")"
PASS=stubpass
SAN="ip:127.0.0.1"
for n in $(grep -v '^#' hosts | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u); do SAN="$SAN,dns:$n"; done
rm -f stub-keystore.p12 stub-truststore.p12 stub.crt
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=stand-in backend, O=stubs" -ext "SAN=$SAN" \
  -keystore stub-keystore.p12 -storetype PKCS12 -storepass $PASS -keypass $PASS
keytool -exportcert -alias stub -keystore stub-keystore.p12 -storetype PKCS12 -storepass $PASS -rfc -file stub.crt
keytool -importcert -noprompt -alias stub -file stub.crt -keystore stub-truststore.p12 -storetype PKCS12 -storepass $PASS
