#!/bin/bash
# Stand-in for /usr/bin/passwd <user> (SystemPwdChange, setting PASSWD_COMMAND): asks twice for the
# new password like passwd does and stores its sha256 in <sandbox>/etc/shadow; no system user changes.
# usage: passwd.sh <sandbox-folder> <user>
SB="$1"; user="$2"
[ -f "$SB/.sandbox" ] || { echo "not a sandbox: $SB" >&2; exit 90; }
grep -q "^$user:" "$SB/etc/shadow" || { echo "passwd: Unknown user name '$user'." >&2; exit 1; }
printf 'New password: ' >&2; read -r p1
printf 'Retype new password: ' >&2; read -r p2
[ "$p1" = "$p2" ] || { echo "Sorry, passwords do not match." >&2; exit 1; }
h=$(printf '%s' "$p1" | sha256sum | cut -d' ' -f1)
sed -i "s/^$user:.*/$user:$h/" "$SB/etc/shadow"
echo "$(date '+%F %T') passwd $user" >> "$SB/commands.log"
echo "passwd: all authentication tokens updated successfully."
