#!/usr/bin/env bash
# Builds BetamaxSMS if needed, starts the website stand-in (stubs/site) and opens the MIDlet in
# the MicroEmulator window with the address book stand-in (stubs/javax/microedition/pim).
# The website stand-in stops when the window closes.
set -euo pipefail
cd "$(dirname "$0")"
HTTP_PORT=${HTTP_PORT:-18080}
HTTPS_PORT=${HTTPS_PORT:-18443}
mvn -B -q package -DskipTests
ME="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
STUBS=target/betamaxsms-1.6.0-stubs.jar
java -cp "$STUBS" site.BetamaxSite stubs/accounts.txt "$HTTP_PORT" "$HTTPS_PORT" target/site.p12 &
SITE=$!
trap 'kill $SITE' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$HTTPS_PORT") 2>/dev/null; do kill -0 $SITE; sleep 0.3; done
java -Djdk.net.hosts.file=stubs/hosts \
  -Dmicroedition.pim.version=1.0 -Dpim.contacts=stubs/contacts.txt \
  -Dmicroedition.profiles=MIDP-2.0 -Dmicroedition.configuration=CLDC-1.1 \
  -Djavax.net.ssl.trustStore=target/site.p12 -Djavax.net.ssl.trustStorePassword=betamax \
  -cp "$ME:$STUBS" org.microemu.app.Main target/betamaxsms-1.6.0.jar
