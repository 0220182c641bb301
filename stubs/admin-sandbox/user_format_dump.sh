#!/bin/bash
# Stand-in for "sudo pg_dump" of the admin host: admin.UserFormat backs up each user table before it empties them,
# running "SudoUserFormat doPgdump '<options>'" of user.properties (SudoUserFormat=/bin/bash, doPgdump=this script).
# Usage: user_format_dump.sh '-U <user> -f <file> -t <table> -p <port> <database>'
# Dumps the table with pg_dump into <file> (its folder, POSTGRES_BACKUP, is made first). Any output on standard
# error tells UserFormat the backup failed. The password: PGPASSWORD, default that of db/nanako-pools.properties.
set -e
set -- $1
FILE=
for ((i = 1; i <= $#; i++)); do [ "${!i}" = "-f" ] && { j=$((i + 1)); FILE=${!j}; }; done
mkdir -p "$(dirname "$FILE")"
export PGHOST=${PGHOST:-localhost} PGPASSWORD=${PGPASSWORD:-nanako}
exec pg_dump "$@"
