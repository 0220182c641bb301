#!/bin/bash
# Starts PostgreSQL for the apps and loads a fresh schema and seed.
#
# Run as root on Debian (also in a container without an init system):
#   bash db/start.sh
# It installs Debian's postgresql package when missing, starts a cluster on
# localhost:5432 with pg_ctlcluster, creates the role nanako (password
# nanako), drops and recreates the databases nanako (main), nanakolog (logs)
# and nanakodir (directory sync), loads db/*.sql and prints the JDBC URLs.
# Running it again gives the same fresh state.
set -euo pipefail

DB_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PORT=5432
ROLE=nanako
ROLE_PASSWORD=nanako

if [ "$(id -u)" -ne 0 ]; then
    echo "start.sh: run as root" >&2
    exit 1
fi

# 1. PostgreSQL from Debian's packages.
if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1 || ! command -v pg_ctlcluster >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update
    apt-get install -y postgresql
fi

# 2. A cluster on port 5432 (the package normally creates "main").
VERSION="$(ls /usr/lib/postgresql | sort -V | tail -n 1)"
CLUSTER=main
if ! pg_lsclusters -h | awk -v v="$VERSION" -v c="$CLUSTER" '$1 == v && $2 == c {found = 1} END {exit !found}'; then
    pg_createcluster --port "$PORT" "$VERSION" "$CLUSTER"
fi
CLUSTER_PORT="$(pg_lsclusters -h | awk -v v="$VERSION" -v c="$CLUSTER" '$1 == v && $2 == c {print $3}')"
if [ "$CLUSTER_PORT" != "$PORT" ]; then
    echo "start.sh: cluster $VERSION/$CLUSTER uses port $CLUSTER_PORT, not $PORT" >&2
    exit 1
fi
STATUS="$(pg_lsclusters -h | awk -v v="$VERSION" -v c="$CLUSTER" '$1 == v && $2 == c {print $4}')"
if [ "$STATUS" != "online" ]; then
    # Without systemd as PID 1, pg_ctlcluster runs pg_ctl itself.
    pg_ctlcluster "$VERSION" "$CLUSTER" start
fi

# Wait until the server takes connections.
for _ in $(seq 1 30); do
    if runuser -u postgres -- pg_isready -q -h localhost -p "$PORT"; then
        break
    fi
    sleep 1
done
runuser -u postgres -- pg_isready -h localhost -p "$PORT"

as_postgres() {
    (cd / && runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -p "$PORT" -d postgres "$@")
}

# 3. The role and the databases, recreated empty.
as_postgres <<SQL
DO \$\$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '$ROLE') THEN
        CREATE ROLE $ROLE LOGIN PASSWORD '$ROLE_PASSWORD';
    ELSE
        ALTER ROLE $ROLE LOGIN PASSWORD '$ROLE_PASSWORD';
    END IF;
END
\$\$;
SQL

for DB in nanako nanakolog nanakodir; do
    as_postgres -c "DROP DATABASE IF EXISTS $DB WITH (FORCE)"
    as_postgres -c "CREATE DATABASE $DB OWNER $ROLE ENCODING 'UTF8' LC_COLLATE 'C' LC_CTYPE 'C' TEMPLATE template0"
    # The code escapes string literals for backslash escapes (PostgreSQL before 9.1).
    as_postgres -c "ALTER DATABASE $DB SET standard_conforming_strings = off"
done

# 4. Schema and seed, owned by the role.
load() {
    PGPASSWORD="$ROLE_PASSWORD" psql -X -q -v ON_ERROR_STOP=1 \
        -h localhost -p "$PORT" -U "$ROLE" -d "$1" -f "$2"
}
load nanako    "$DB_DIR/nanako.sql"
load nanako    "$DB_DIR/seed.sql"
load nanakolog "$DB_DIR/log.sql"
load nanakodir "$DB_DIR/dirdb.sql"

cat <<EOF
PostgreSQL $VERSION is up on localhost:$PORT (user $ROLE, password $ROLE_PASSWORD).
  nanakodb                  jdbc:postgresql://localhost:$PORT/nanako?stringtype=unspecified
  logdb1, logdb2, locallog  jdbc:postgresql://localhost:$PORT/nanakolog?stringtype=unspecified
  dirdb                     jdbc:postgresql://localhost:$PORT/nanakodir?stringtype=unspecified
Pool lines for nanako.properties: $DB_DIR/nanako-pools.properties
EOF
