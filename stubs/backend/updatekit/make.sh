#!/bin/sh
# Stand-in backend (stubs/backend/updatekit): makes what the update server stand-in (backend.UpdateKitApi)
# serves, once; the results are committed.
#  - private.pem / public.txt: the stand-in's own RSA key pair (3072 bit) for the signed envelopes.
#    private.pem (PKCS#8) stays with the stand-in; public.txt (X.509, base64, one line) is what a
#    caller puts as "public_key" into the update kit's config. Kept when present (-f makes a new one).
#  - package.apk: the update package (AndroidManifest.xml here: the app's package, a higher
#    versionCode), built with aapt and signed (v1) with a throwaway key.
set -e
cd "$(dirname "$0")"
if [ "$1" = "-f" ] || [ ! -f private.pem ]; then
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:3072 -out private.pem
  openssl pkey -in private.pem -pubout -outform DER | base64 -w0 > public.txt
fi
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F "$TMP/package.apk"
keytool -genkeypair -alias app -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stand-in app signer, O=stubs" \
  -keystore "$TMP/signer.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass
jarsigner -keystore "$TMP/signer.p12" -storepass stubpass -digestalg SHA-256 -sigalg SHA256withRSA "$TMP/package.apk" app
cp "$TMP/package.apk" package.apk
