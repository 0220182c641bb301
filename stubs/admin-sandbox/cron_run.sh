#!/bin/bash
# Stand-in for cron on the auth host: runs every line registered in <sandbox>/crontab (cron_register.sh)
# once, as cron would at its time. Usage: cron_run.sh <sandbox>
for f in "$1"/crontab/*; do
  [ -f "$f" ] || continue
  cut -d' ' -f6- "$f" | bash
done
