#!/usr/bin/env bash
# Starts the app in its host here, Robolectric (example/.../StartApp.kt), with the stand-in update
# server of stubs/update-server serving the folder given (update-site/ if none), and saves what
# each screen shows as a PNG under target/screens.
set -euo pipefail
cd "$(dirname "$0")"
site=${1:-update-site}
mkdir -p target
java stubs/update-server/UpdateServer.java "$site" target/update-stub > target/update-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q '^Serving' target/update-server.log; do
  kill -0 $server 2>/dev/null || { cat target/update-server.log; exit 1; }
  sleep 0.2
done
mvn -B -q -Pstart test
