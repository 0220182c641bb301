#!/bin/bash
# Stand-in for the log archive tool of the log database host (admin.LogArchive runs
# "SudoLogArchive doLogArchive LogArchive '"start" "end" "table"'" of user.properties).
# Usage: log_archive.sh <sandbox folder> '"<start>" "<end>" "<access_log|operation_log>"'
# Moves the rows of the table between start and end (archive_flag 0 -> 1) into
# <sandbox>/archive/<table>_<start>_<end>.csv, deletes them from the table and vacuums it.
# Prints psql's "UPDATE n" and "VACUUM" (the screen's OK), or "0UP" when no row is in the range (NG).
# The log database: PGHOST/PGPORT/PGUSER/PGPASSWORD/LOGDB, defaults of db/nanako-pools.properties.
set -e
SANDBOX=$1
eval set -- "$2"   # the screen refuses " \ $ ` and line ends in the values (checkQuotedArgument)
START=$1; END=$2; TABLE=$3
case "$TABLE" in access_log|operation_log) ;; *) echo "unknown table: $TABLE" >&2; exit 1;; esac
export PGHOST=${PGHOST:-localhost} PGPORT=${PGPORT:-5432} PGUSER=${PGUSER:-nanako} PGPASSWORD=${PGPASSWORD:-nanako}
DB=${LOGDB:-nanakolog}
COND="archive_flag = '0'"
[ -n "$START" ] && COND="$COND and time_stamp >= '$START'"
[ -n "$END" ] && COND="$COND and time_stamp <= '$END'"
mkdir -p "$SANDBOX/archive"
N=$(psql -X -q -At -d "$DB" -c "update $TABLE set archive_flag = '1' where $COND" -c "select count(*) from $TABLE where archive_flag = '1'")
if [ "$N" = "0" ]; then
  echo "0UP"
  exit 0
fi
NAME=$(echo "${TABLE}_${START}_${END}" | tr -c 'A-Za-z0-9_.\n-' '_')
psql -X -q -d "$DB" -c "\\copy (select * from $TABLE where archive_flag = '1' order by time_stamp) to '$SANDBOX/archive/$NAME.csv' csv header"
echo "UPDATE $N"
psql -X -d "$DB" -c "delete from $TABLE where archive_flag = '1'" -c "vacuum $TABLE" | grep -v '^DELETE'
