#!/usr/bin/env bash
# Starts the hosts the server and the tests need, on loopback: MariaDB (database and user
# created), Redis, the ApacheDS directory with its KDC, and an MIT KDC (OPENLDAP mode). Stop them with hosts/stop.sh.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
"$HERE/mariadb/mariadb.sh" start
"$HERE/redis/redis.sh" start
"$HERE/directory/directory.sh" start
"$HERE/mit-kdc/mit-kdc.sh" start
