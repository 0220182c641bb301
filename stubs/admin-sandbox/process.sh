#!/bin/bash
# Stand-in for the process control of a server (the process_status_* / process_start_* / process_stop_* /
# process_restart_* commands of user.properties: "service ... status/start/stop" over ssh on the appliance).
# The server is a folder of the sandbox; its services are the lines "name:on|off" of <folder>/processes.
# status prints them as one line "name:state,name:state" (ProcessList's format); start/restart turn every
# service on, stop turns every service off. Usage: process.sh <server folder> status|start|stop|restart
set -e
DIR=$1; F="$DIR/processes"
[ -f "$F" ] || { echo "no process list: $F" >&2; exit 1; }
case "$2" in
  status) paste -sd, "$F" ;;
  start|restart) sed -i 's/:.*$/:on/' "$F" ;;
  stop) sed -i 's/:.*$/:off/' "$F" ;;
  *) echo "unknown operation: $2" >&2; exit 1 ;;
esac
