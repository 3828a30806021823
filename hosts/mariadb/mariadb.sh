#!/usr/bin/env bash
# Starts Debian's MariaDB on loopback and creates the database and user that the server
# and the tests use (guardian-site.xml: guardian.txsql.connection.*).
# Usage: hosts/mariadb/mariadb.sh start|stop
set -euo pipefail
DB=${GUARDIAN_DB:-guardian}
DB_USER=${GUARDIAN_DB_USER:-guardian}
DB_PASSWORD=${GUARDIAN_DB_PASSWORD:-guardian}

case "${1:-start}" in
  start)
    if ! mariadb-admin ping >/dev/null 2>&1; then
      mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
      nohup mariadbd-safe --bind-address=127.0.0.1 >/tmp/mariadb.out 2>&1 &
      for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
    fi
    mariadb -e "CREATE DATABASE IF NOT EXISTS \`$DB\` CHARACTER SET utf8mb4;
      CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
      CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
      GRANT ALL ON \`$DB\`.* TO '$DB_USER'@'localhost';
      GRANT ALL ON \`$DB\`.* TO '$DB_USER'@'127.0.0.1';
      GRANT ALL ON \`${DB}_test\`.* TO '$DB_USER'@'localhost';
      GRANT ALL ON \`${DB}_test\`.* TO '$DB_USER'@'127.0.0.1';"
    echo "MariaDB is up on 127.0.0.1:3306, database $DB, user $DB_USER"
    ;;
  stop)
    mariadb-admin shutdown || true
    ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
