#!/bin/bash
# Stand-in for capacity_check.sh of a server (capacity_check_auth1 / capacity_check_gsb1 of user.properties):
# the disk holding the server's sandbox folder (df) and the database (pg_database_size of the main database,
# 0 when psql cannot reach it). Prints one CSV line as CapacityCheck reads it:
# alert flag, full size, database used, other used, free (KB), used %, free %.
# Usage: capacity_check.sh <server folder>
set -e
mkdir -p "$1"
read -r FULL USED FREE PCT <<< "$(df -Pk "$1" | awk 'NR==2 {print $2, $3, $4, $5}')"
DB=$(PGPASSWORD=${PGPASSWORD:-nanako} psql -qtA -h ${PGHOST:-localhost} -U ${PGUSER:-nanako} -d ${PGDATABASE:-nanako} \
  -c "select pg_database_size(current_database()) / 1024" 2>/dev/null || echo 0)
DB=${DB:-0}; OTHER=$((USED > DB ? USED - DB : 0)); P=${PCT%\%}
ALERT=0; [ "$P" -ge 90 ] && ALERT=1
echo "$ALERT,$FULL,$DB,$OTHER,$FREE,$P%,$((100 - P))%"
