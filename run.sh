#!/bin/bash
# Starts the stand-in server (stubs/server) and Nokia Search in MicroEmulator.
# Usage: [JAVA_OPTS=...] ./run.sh [extra emulator options]; needs a display (under Xvfb: xvfb-run -a ./run.sh).
# JAVA_OPTS reach the phone as system properties, e.g. -Dcom.nokia.mid.networkID=24405 or -Dsearch_string=hotel.
cd "$(dirname "$0")"
PORT=8090
T=${BUILD:-target}
DATA=${DATA:-$T/standin}
[ -f $T/NokiaSearch.jad ] || mvn -q -DskipTests -Dbuild.dir="$(realpath -m "$T")" package || exit 1
mkdir -p "$DATA"
java stubs/server/StandInServer.java $PORT "$DATA" > "$DATA/server.out" 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 3
# log.example (the usage log's host) reaches the stand-in through the JVM's http proxy setting
# Class.newInstance (the plugins' result parsers) stays on the JVM's native accessor: after some fifteen calls the JVM
# would generate a jdk/internal/reflect accessor class, which the emulator's MIDlet class loader copies, and it fails.
java $JAVA_OPTS -Dsun.reflect.inflationThreshold=2147483647 -Dhttp.proxyHost=localhost -Dhttp.proxyPort=$PORT -Dfile.encoding=ISO-8859-1 \
    -Dpim.dir="$DATA" -Dmessaging.dir="$DATA" -Dfileconn.dir.photos=file:///c/ -javaagent:$T/nokia-search-1.0.0-stubs.jar \
    -cp "$T/emulator/*:$T/nokia-search-1.0.0-stubs.jar:$T/nokia-search-1.0.0.jar" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem --propertiesjad $T/NokiaSearch.jad "$@" \
    com.nokia.mid.appl.search.SearchMIDlet
