#!/bin/sh
# The start: builds the app and its stand-ins, runs the server stand-in (stubs/server) as a process
# on a free loopback port, then opens MainActivity under Robolectric through the launcher
# src/test/java/com/quabevel/rptt/AppStart.kt with the relay setting pointing at that server. The
# launcher prints the texts on screen and writes target/start-<screen>.png. Extra arguments go to
# Maven (e.g. -o).
set -e
cd "$(dirname "$0")"
mvn -B -q "$@" test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
    stubs.server.StubServer 0 stubs/server/org.json >target/stand-in-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT INT TERM
relay=
while [ -z "$relay" ]; do
    kill -0 $server 2>/dev/null || { cat target/stand-in-server.log; exit 1; }
    sleep 0.2
    relay=$(sed -n 's/^stand-in server: relay \([^ ]*\) .*/\1/p' target/stand-in-server.log)
done
echo "Server stand-in: $relay"
mvn -B "$@" surefire:test -Dtest=AppStart -Drptt.relay="$relay"
