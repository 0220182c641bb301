#!/bin/bash
# Stand-in for the crontab registration on an auth host (the *RegistCrontab* / *regist_cron* commands of
# user.properties): writes <sandbox>/crontab/<name>, one crontab line built from the CRON_MIN / CRON_HOUR
# ... keys of the settings file (or "m h" given), running the named job with that file.
# cron_run.sh runs the registered lines (what cron would do at its time).
# Usage: cron_register.sh <sandbox> <name> <settings file> <job script>
set -e
SANDBOX=$1; NAME=$2; PROPS=$3; JOB=$4
prop() { grep -E "^$1=" "$PROPS" 2>/dev/null | tail -1 | cut -d= -f2- | sed 's/\\//g'; }
f() { v=$(prop "$1"); echo "${v:-*}"; }
mkdir -p "$SANDBOX/crontab"
echo "$(f CRON_MIN) $(f CRON_HOUR) $(f CRON_DAY) $(f CRON_MONTH) $(f CRON_WDAY) /bin/bash $JOB $PROPS" > "$SANDBOX/crontab/$NAME"
