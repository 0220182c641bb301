#!/bin/bash
# Stand-in for the automatic log archive job of the log database host (run by cron, registered by
# AutoLogArchiveEntry): for each log whose flag is 1 in the settings file (A_ = access_log, O_ = operation_log),
# archives the rows older than the period (archiveCycle 4: periodMonth months, 5: periodYear years; the
# schedules 1-3 (day, week, month): the rows before today) with log_archive.sh into the sandbox of that file's folder.
# Usage: log_archive_auto.sh <auto_log_archive.properties>
PROPS=$1; DIR=$(dirname "$0"); SANDBOX=$(dirname "$PROPS")
prop() { grep -E "^$1=" "$PROPS" | tail -1 | cut -d= -f2-; }
for p in A:access_log O:operation_log; do
  k=${p%%:*}; t=${p#*:}
  [ "$(prop ${k}_archiveFlag)" = "1" ] || continue
  c=$(prop ${k}_archiveCycle); m=$(prop ${k}_periodMonth); y=$(prop ${k}_periodYear)
  if [ "$c" = 5 ]; then end=$(date -d "-${y:-1} year -1 day" +%F); elif [ "$c" = 4 ]; then end=$(date -d "-${m:-1} month -1 day" +%F); else end=$(date -d yesterday +%F); fi
  /bin/bash "$DIR/log_archive.sh" "$SANDBOX" "\"\" \"$end 23:59:59.999\" \"$t\""
done
