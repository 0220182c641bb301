#!/bin/bash
# Stand-in for installing a new clients.conf on an auth host and reloading its RADIUS server (the
# clients_conf_write_auth1 command of user.properties; on the appliance: ssh <host> "cp ... clients.conf &&
# radiusd reload"). The auth host is a folder of the sandbox: the previous clients.conf is kept as .bak,
# the new one put in place, and the reload recorded as one line in radiusd.log beside it.
# Usage: radius_clients_conf.sh <new clients.conf> <clients.conf of the host>
set -e
NEW=$1; CONF=$2
mkdir -p "$(dirname "$CONF")"
[ -f "$CONF" ] && cp "$CONF" "$CONF.bak"
cp "$NEW" "$CONF"
echo "$(date '+%Y-%m-%d %H:%M:%S') reload: $(grep -c '^client ' "$CONF") clients" >> "$(dirname "$CONF")/radiusd.log"
exit 0
