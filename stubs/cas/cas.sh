#!/usr/bin/env bash
# Starts and stops the CAS server stand-in (stubs/cas: a login form, service tickets, CAS 3.0
# validation, logout) on loopback, checking passwords against the ApacheDS directory
# (hosts/directory).
#
#   stubs/cas/cas.sh start|stop      (build first: mvn -B -q -pl stubs/cas install)
#
# URL prefix http://127.0.0.1:${CAS_PORT:-8393}/cas. Log and pid in stubs/cas/target.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
JAR="$HERE/target/cas-server-stub-1.0.0-SNAPSHOT.jar"
PORT="${CAS_PORT:-8393}"
PIDFILE="$HERE/target/cas.pid"

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

case "${1:-start}" in
  start)
    running || {
      nohup java -jar "$JAR" --port="$PORT" --ldap-url=ldap://127.0.0.1:10389 \
        > "$HERE/target/cas.log" 2>&1 &
      echo $! > "$PIDFILE"
    }
    for _ in $(seq 1 40); do curl -sf -o /dev/null "http://127.0.0.1:$PORT/cas/login" && break; sleep 0.25; done
    curl -sf -o /dev/null "http://127.0.0.1:$PORT/cas/login" || { echo "CAS stand-in did not start; see $HERE/target/cas.log" >&2; exit 1; }
    echo "CAS stand-in is up at http://127.0.0.1:$PORT/cas" ;;
  stop)
    if running; then kill "$(cat "$PIDFILE")"; fi
    rm -f "$PIDFILE" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
