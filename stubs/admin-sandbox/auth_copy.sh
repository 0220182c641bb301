#!/bin/bash
# Stand-in for scp of a settings file to an auth host (the *_scp_auth1 / *Backup_auth1 commands of
# user.properties): the "auth host" is a folder of the sandbox. Usage: auth_copy.sh <from> <to>
# (a missing <from> is no error for a backup: nothing to keep yet).
set -e
mkdir -p "$(dirname "$2")"
[ -f "$1" ] && cp "$1" "$2"
exit 0
