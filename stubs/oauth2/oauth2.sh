#!/usr/bin/env bash
# Starts and stops the OAuth2 server stand-in (stubs/oauth2: authorization code, token,
# check_token and logout endpoints under /oauth2/v1/tenants/<tenant>/) on loopback, with the
# client guardian / guardian-secret, checking passwords against the ApacheDS directory
# (hosts/directory).
#
#   stubs/oauth2/oauth2.sh start|stop      (build first: mvn -B -q -pl stubs/cas,stubs/oauth2 install)
#
# Base URL http://127.0.0.1:${OAUTH2_PORT:-8394}. Log and pid in stubs/oauth2/target.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
JAR="$HERE/target/oauth2-server-stub-1.0.0-SNAPSHOT.jar"
PORT="${OAUTH2_PORT:-8394}"
PIDFILE="$HERE/target/oauth2.pid"
PROBE="http://127.0.0.1:$PORT/oauth2/v1/tenants/probe/check_token"

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }
answers() { [ "$(curl -s -o /dev/null -w '%{http_code}' -X POST "$PROBE")" = 401 ]; }

case "${1:-start}" in
  start)
    running || {
      nohup java -jar "$JAR" --port="$PORT" --ldap-url=ldap://127.0.0.1:10389 \
        --clients=guardian:guardian-secret > "$HERE/target/oauth2.log" 2>&1 &
      echo $! > "$PIDFILE"
    }
    for _ in $(seq 1 40); do answers && break; sleep 0.25; done
    answers || { echo "OAuth2 stand-in did not start; see $HERE/target/oauth2.log" >&2; exit 1; }
    echo "OAuth2 stand-in is up at http://127.0.0.1:$PORT/oauth2/v1/tenants/<tenant>/" ;;
  stop)
    if running; then kill "$(cat "$PIDFILE")"; fi
    rm -f "$PIDFILE" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
