#!/usr/bin/env bash
# Makes the TLS key of the firmware server stand-in (com.rallaria.firmware.FirmwareServer) for the app's two
# firmware hosts and trusts its certificate: the tests' JVM gets this one file as key store and trust store.
set -euo pipefail
store="$1/firmware-tls.p12"
[ -f "$store" ] && exit 0
mkdir -p "$1"
keytool -genkeypair -alias firmware -keyalg RSA -keysize 2048 -validity 3650 -dname CN=firmware.example \
    -ext SAN=dns:firmware.example,dns:firmware.vendor-f.example -storetype PKCS12 -keystore "$store" -storepass "$2"
keytool -exportcert -alias firmware -keystore "$store" -storepass "$2" -file "$1/firmware-tls.cer"
keytool -importcert -noprompt -alias firmware-trusted -file "$1/firmware-tls.cer" -keystore "$store" -storepass "$2"
