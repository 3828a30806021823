#!/usr/bin/env bash
# Stops the hosts started by hosts/start.sh.
HERE="$(cd "$(dirname "$0")" && pwd)"
"$HERE/mit-kdc/mit-kdc.sh" stop
"$HERE/directory/directory.sh" stop
"$HERE/redis/redis.sh" stop
"$HERE/mariadb/mariadb.sh" stop
