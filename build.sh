#!/usr/bin/env bash
# One command from a clean checkout.
#   ./build.sh          builds and runs all tests, with the local ingest server (stubs/ingest) up meanwhile
#   ./build.sh start    starts the app on its host (Robolectric) and prints its first screen
# Installs Debian's aapt, android-framework-res, nginx and libnginx-mod-rtmp when missing.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
   || ! command -v nginx >/dev/null || [ ! -f /usr/lib/nginx/modules/ngx_rtmp_module.so ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
  $SUDO apt-get update -q
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends \
    aapt android-framework-res nginx libnginx-mod-rtmp curl
fi
if [ "${1:-}" = start ]; then
  exec mvn -B -q test-compile exec:exec@start
fi
stubs/ingest/ingest.sh start
trap 'stubs/ingest/ingest.sh stop' EXIT
mvn -B test "$@"
