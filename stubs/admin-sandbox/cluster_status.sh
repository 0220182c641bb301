#!/bin/bash
# Stand-in for the cluster monitor of the auth hosts (cluster_mode_status_auth1 / cluster_sync_status_auth1 of
# user.properties). The cluster's state is kept in the sandbox: <sandbox>/cluster/mode holds
# "<mode>:<web1>-<web2>-<cluster1>-<cluster2>-<db1>-<db2>[-<radius1>-<radius2>]" (mode 0 normal, 1 service
# stop, 2 degenerated, 3 down, 4 dead, 9 unknown; each service 0 running, 1 stopped, 2 no answer),
# <sandbox>/cluster/sync "<state>:" (0 in step, 2 out of step, 9 unknown). Usage: cluster_status.sh <file>
set -e
[ -f "$1" ] || { echo "no cluster state: $1" >&2; exit 1; }
head -1 "$1"
