#!/bin/bash
# Stand-in for combining the crontab parts of a server (the combine_crontab_<server> commands of user.properties,
# run by NoticeEntry): writes the parts that exist (process and log alert mail lines), one after the other, into
# the server's crontab file. Usage: crontab_combine.sh <crontab file> <part>...
set -e
OUT=$1; shift
: > "$OUT"
for P in "$@"; do [ -f "$P" ] && cat "$P" >> "$OUT"; done
exit 0
