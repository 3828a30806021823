#!/usr/bin/env bash
# Starts, stops and reports the LDAP directory and KDC the server and the directory stand-in
# (stubs/fortress) use: ApacheDS 2.0.0.AM26 from Maven Central, on loopback only, with Kerberos
# key derivation and its KDC on, plus the schema and base entries the project's code needs.
#
#   hosts/directory/directory.sh start|stop|status
#
# LDAP ldap://127.0.0.1:10389, KDC 127.0.0.1:60088 (TCP/UDP), realm EXAMPLE.COM, suffix
# dc=example,dc=com, admin uid=admin,ou=system / secret (the values in fortress.properties).
# Needs java, mvn (first fetch only), unzip and ldap-utils (ldapadd, ldapmodify, ldapsearch).
# The instance lives in $DIRECTORY_INSTANCE (default hosts/directory/target/apacheds). kinit:
#   KRB5_CONFIG=hosts/directory/krb5.conf kinit <user>
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
VERSION=2.0.0.AM26
JAR="${HOME}/.m2/repository/org/apache/directory/server/apacheds-service/${VERSION}/apacheds-service-${VERSION}.jar"
INSTANCE="${DIRECTORY_INSTANCE:-$HERE/target/apacheds}"
PIDFILE="$INSTANCE/run/directory.pid"
LDAP_URI="ldap://127.0.0.1:10389"
ADMIN_DN="uid=admin,ou=system"
ADMIN_PW="secret"
SUFFIX="dc=example,dc=com"
REALM="EXAMPLE.COM"

running() {
  [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null
}

answers() {
  ldapsearch -x -H "$LDAP_URI" -D "$ADMIN_DN" -w "$ADMIN_PW" -b "$SUFFIX" -s base 1.1 >/dev/null 2>&1
}

fetch_jar() {
  if [ ! -f "$JAR" ]; then
    mvn -q -B dependency:get -Dartifact="org.apache.directory.server:apacheds-service:${VERSION}" \
      -Dtransitive=false
  fi
}

# The jar's own config.ldif with key derivation and the KDC turned on and every listener bound
# to loopback. The server reads it on its first start.
make_instance() {
  mkdir -p "$INSTANCE/conf" "$INSTANCE/log" "$INSTANCE/run"
  unzip -p "$JAR" config.ldif | awk -v base="ou=People,$SUFFIX" '
    BEGIN { RS = ""; ORS = "\n\n" }
    {
      gsub(/ads-transportaddress: 0\.0\.0\.0/, "ads-transportaddress: 127.0.0.1")
      if ($0 ~ /^dn: ads-interceptorId=keyDerivationInterceptor,/) {
        sub(/ads-enabled: FALSE/, "ads-enabled: TRUE")
      }
      if ($0 ~ /^dn: ads-serverId=kerberosServer,/) {
        sub(/ads-enabled: FALSE/, "ads-enabled: TRUE")
        sub(/ads-searchBaseDN: [^\n]*/, "ads-searchBaseDN: " base)
        sub(/ads-krbEncryptionTypes: aes128-cts-hmac-sha1-96/,
            "ads-krbEncryptionTypes: aes256-cts-hmac-sha1-96\nads-krbEncryptionTypes: aes128-cts-hmac-sha1-96")
      }
      print
    }' > "$INSTANCE/conf/config.ldif"
  cat > "$INSTANCE/conf/log4j.properties" <<EOF
log4j.rootCategory=WARN, R
log4j.appender.R=org.apache.log4j.RollingFileAppender
log4j.appender.R.File=$INSTANCE/log/apacheds.log
log4j.appender.R.MaxFileSize=10MB
log4j.appender.R.MaxBackupIndex=2
log4j.appender.R.layout=org.apache.log4j.PatternLayout
log4j.appender.R.layout.ConversionPattern=%d %p [%c] %m%n
EOF
}

exists() {
  ldapsearch -x -H "$LDAP_URI" -D "$ADMIN_DN" -w "$ADMIN_PW" -b "$1" -s base 1.1 >/dev/null 2>&1
}

ldap() {
  "$@" -x -H "$LDAP_URI" -D "$ADMIN_DN" -w "$ADMIN_PW" >/dev/null
}

# Schema the project's code needs that ApacheDS lacks, the base entries, and the krbtgt
# principal of the realm. Returns 1 when a schema change needs a restart to take effect (to reach
# the indexes, or an objectClass changed).
bootstrap() {
  local restart=0
  exists "cn=fortress,ou=schema" || ldap ldapadd -f "$HERE/schema.ldif"
  # the nis schema (posixAccount: uidNumber, gidNumber) ships disabled
  ldap ldapmodify <<EOF
dn: cn=nis,ou=schema
changetype: modify
replace: m-disabled
m-disabled: FALSE
EOF
  # krb5PrincipalName has no substring rule, so searches by principal prefix (Kadmin's
  # listPrincipals) fail until it gets one
  local krb5name="m-oid=1.3.6.1.4.1.5322.10.1.1,ou=attributeTypes,cn=krb5kdc,ou=schema"
  if ! ldapsearch -x -LLL -H "$LDAP_URI" -D "$ADMIN_DN" -w "$ADMIN_PW" -b "$krb5name" -s base m-substr \
      | grep -q "^m-substr:"; then
    ldap ldapmodify <<EOF
dn: $krb5name
changetype: modify
replace: m-substr
m-substr: caseExactSubstringsMatch
EOF
    restart=1
  fi
  exists "ou=System,ou=People,$SUFFIX" || ldap ldapadd -f "$HERE/base.ldif"
  if ! exists "uid=krbtgt/$REALM,ou=System,ou=People,$SUFFIX"; then
    ldap ldapadd <<EOF
dn: uid=krbtgt/$REALM,ou=System,ou=People,$SUFFIX
objectClass: top
objectClass: person
objectClass: uidObject
objectClass: krb5Principal
objectClass: krb5KDCEntry
uid: krbtgt/$REALM
cn: krbtgt
sn: krbtgt
userPassword: $(head -c 30 /dev/urandom | base64 | tr -dc 'A-Za-z0-9')
krb5PrincipalName: krbtgt/$REALM@$REALM
krb5KeyVersionNumber: 0
EOF
  fi
  return $restart
}

launch() {
  nohup java -Xmx512m \
    --add-exports java.base/sun.security.x509=ALL-UNNAMED \
    --add-exports java.base/sun.security.util=ALL-UNNAMED \
    --add-exports java.base/sun.security.tools.keytool=ALL-UNNAMED \
    -Dlog4j.configuration="file:$INSTANCE/conf/log4j.properties" \
    -Dapacheds.log.dir="$INSTANCE/log" \
    -cp "$JAR" org.apache.directory.server.UberjarMain "$INSTANCE" \
    > "$INSTANCE/log/stdout.log" 2>&1 &
  echo $! > "$PIDFILE"
  for _ in $(seq 1 120); do
    answers && return 0
    running || { echo "directory failed to start, see $INSTANCE/log" >&2; exit 1; }
    sleep 0.5
  done
  echo "directory did not answer in time, see $INSTANCE/log" >&2
  exit 1
}

start() {
  if running; then
    echo "directory already running (pid $(cat "$PIDFILE"))"
    return 0
  fi
  command -v ldapsearch >/dev/null || { echo "ldap-utils is needed (apt-get install ldap-utils)" >&2; exit 1; }
  fetch_jar
  [ -d "$INSTANCE/conf" ] || make_instance
  launch
  if ! bootstrap; then
    stop >/dev/null
    launch
  fi
  echo "directory running (pid $(cat "$PIDFILE")): LDAP $LDAP_URI, KDC 127.0.0.1:60088, realm $REALM, suffix $SUFFIX"
}

stop() {
  if running; then
    local pid
    pid="$(cat "$PIDFILE")"
    kill "$pid"
    for _ in $(seq 1 60); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.5
    done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "directory stopped"
  else
    echo "directory not running"
  fi
  rm -f "$PIDFILE"
}

status() {
  if running && answers; then
    echo "directory running (pid $(cat "$PIDFILE")): LDAP $LDAP_URI, KDC 127.0.0.1:60088"
  else
    echo "directory not running"
    return 1
  fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) status ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
