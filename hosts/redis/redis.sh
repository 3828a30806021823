#!/usr/bin/env bash
# Starts Debian's redis-server on 127.0.0.1:6379 (HTTP session storage, when it is enabled).
# Usage: hosts/redis/redis.sh start|stop
case "${1:-start}" in
  start)
    redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' >/dev/null
    for _ in $(seq 1 20); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 0.5; done
    echo "Redis is up on 127.0.0.1:6379" ;;
  stop) redis-cli -h 127.0.0.1 shutdown nosave >/dev/null 2>&1 || true ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
