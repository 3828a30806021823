#!/usr/bin/env bash
# Sets up, starts, stops and reports an MIT Kerberos KDC and kadmind (Debian krb5-kdc and
# krb5-admin-server) with a local realm on loopback, for OPENLDAP mode
# (guardian.server.ldap.type=OPENLDAP), where core/util/KerberosUtil runs
#   kadmin -p <guardian.kerberos.kadmin.name> -w <password> -q "addprinc|delprinc|cpw|modprinc|xst ..."
# and users change their own password with kadmin -p <user> -w <old> -q "cpw ...". It is apart
# from the ApacheDS KDC (hosts/directory) and touches nothing under /etc.
#
#   hosts/mit-kdc/mit-kdc.sh start|stop|status
#
# Realm MIT.EXAMPLE.COM, KDC 127.0.0.1:61088 (TCP/UDP), kadmind 127.0.0.1:61749, kpasswd
# 127.0.0.1:61464; admin principal guardian/admin / secret (every privilege, key extraction
# included). Clients use hosts/mit-kdc/krb5.conf: the server in OPENLDAP mode must be started
# with KRB5_CONFIG=hosts/mit-kdc/krb5.conf. The database lives in $MIT_KDC_DIR (default
# hosts/mit-kdc/target/krb5kdc).
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
DIR="${MIT_KDC_DIR:-$HERE/target/krb5kdc}"
REALM="MIT.EXAMPLE.COM"
ADMIN="guardian/admin"
ADMIN_PW="secret"
export KRB5_CONFIG="$HERE/krb5.conf"
export KRB5_KDC_PROFILE="$DIR/kdc.conf"

running() {
  [ -f "$DIR/$1.pid" ] && kill -0 "$(cat "$DIR/$1.pid")" 2>/dev/null
}

setup() {
  mkdir -p "$DIR"
  cat > "$DIR/kdc.conf" <<CONF
[kdcdefaults]
  kdc_listen = 127.0.0.1:61088
  kdc_tcp_listen = 127.0.0.1:61088

[realms]
  $REALM = {
    database_name = $DIR/principal
    key_stash_file = $DIR/stash
    acl_file = $DIR/kadm5.acl
    kadmind_listen = 127.0.0.1:61749
    kpasswd_listen = 127.0.0.1:61464
    max_life = 10h 0m 0s
    max_renewable_life = 7d 0h 0m 0s
    supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
  }

[logging]
  kdc = FILE:$DIR/kdc.log
  admin_server = FILE:$DIR/kadmind.log
CONF
  echo "*/admin@$REALM *e" > "$DIR/kadm5.acl"
  if [ ! -f "$DIR/principal" ]; then
    kdb5_util create -s -r "$REALM" -P "$(head -c 24 /dev/urandom | base64)" >/dev/null
    kadmin.local -q "addprinc -pw $ADMIN_PW $ADMIN" >/dev/null
  fi
}

answers() {
  kadmin -p "$ADMIN" -w "$ADMIN_PW" -q "getprinc $ADMIN" >/dev/null 2>&1
}

start() {
  command -v krb5kdc >/dev/null && command -v kadmind >/dev/null && command -v kadmin >/dev/null || {
    echo "needs Debian krb5-kdc, krb5-admin-server and krb5-user" >&2; exit 1; }
  setup
  running krb5kdc || krb5kdc -r "$REALM" -P "$DIR/krb5kdc.pid"
  running kadmind || kadmind -r "$REALM" -P "$DIR/kadmind.pid"
  for _ in $(seq 1 40); do answers && break; sleep 0.25; done
  answers || { echo "MIT KDC did not answer; see $DIR/*.log" >&2; exit 1; }
  echo "MIT KDC is up: realm $REALM, KDC 127.0.0.1:61088, kadmind 127.0.0.1:61749"
}

stop() {
  for d in kadmind krb5kdc; do
    if running $d; then
      kill "$(cat "$DIR/$d.pid")"
      for _ in $(seq 1 20); do running $d || break; sleep 0.25; done
    fi
    rm -f "$DIR/$d.pid"
  done
}

case "${1:-start}" in
  start) start ;;
  stop) stop ;;
  status) if running krb5kdc && running kadmind && answers; then echo running; else echo stopped; exit 1; fi ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
