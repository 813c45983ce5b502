#!/usr/bin/env bash
# Starts the server on the server home shipped in the repo (IntegrationServer/), on its saved
# primary port (5555 on a fresh home). Builds the classes first. More Main arguments may follow,
# e.g. bin/server.sh -port 5556.
# Stop it by deleting IntegrationServer/bin/.lock. Exit code 42 from Main asks for a restart.
# It runs in the server home, since the password stores name their files relative to it.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
# A JDBC driver's jar (and any other jar the server needs at its start) goes in
# IntegrationServer/lib/jars/custom.
CP="$PWD/target/classes:$(cat target/classpath.txt):$PWD/IntegrationServer/lib/jars/custom/*"
cd IntegrationServer
while true; do
  rc=0
  java -cp "$CP" com.wm.app.b2b.server.Main -home "$PWD" "$@" || rc=$?
  [ "$rc" -eq 42 ] || exit "$rc"
done
