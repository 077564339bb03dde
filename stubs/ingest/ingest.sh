#!/usr/bin/env bash
# Stand-in for the Twitch ingest server (see nginx-rtmp.conf): `ingest.sh start` or `ingest.sh stop`.
# Works in target/ingest of the project; start returns once /stat answers.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=$(cd "$here/../.." && pwd)/target/ingest
case "${1:-}" in
  start)
    mkdir -p "$dir/logs" "$dir/tmp"
    sed "s|@DIR@|$dir|g" "$here/nginx-rtmp.conf" > "$dir/nginx-rtmp.conf"
    nginx -p "$dir" -c "$dir/nginx-rtmp.conf" -e "$dir/logs/error.log" &
    for _ in $(seq 50); do curl -fsS -o /dev/null http://127.0.0.1:8080/stat && exit 0; sleep 0.2; done
    echo "ingest server did not start; see $dir/logs/error.log" >&2; exit 1 ;;
  stop)
    [ -f "$dir/nginx.pid" ] && kill -TERM "$(cat "$dir/nginx.pid")" 2>/dev/null || true ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
