#!/usr/bin/env bash
# Runs the app in its host, Robolectric, on a data file (default example/sample.json), with the
# server stand-in from stubs/ on 127.0.0.1:8090. Prints what each widget shows and saves PNGs
# under target/example/. Exits non-zero if any step threw.
set -euo pipefail
cd "$(dirname "$0")/.."
data=$(realpath "${1:-example/sample.json}")
gson=~/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar   # fetched by the build
java -cp "$gson" stubs/server/WidgetServer.java 8090 example/server-data &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null && break; sleep 0.1; done
mvn -B -q test -Dtest=WidgetExample -Dsurefire.failIfNoSpecifiedTests=false -Dexample.data="$data"
