#!/bin/bash
# Stand-in for the restart commands that processMonitor runs when a watched process is gone
# (monitor.restartcmd.<n>, e.g. an init script of the appliance). It restarts nothing on this
# machine: it appends "<date> restart <arguments>" to ${RESTART_LOG:-/tmp/nanako-restart.log}.
echo "$(date '+%Y-%m-%d %H:%M:%S') restart $*" >> "${RESTART_LOG:-/tmp/nanako-restart.log}"
