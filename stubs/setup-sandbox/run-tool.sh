#!/bin/bash
# Runs a command-line tool of the setup console (Ssh, ScpTo, PasswordChange) the way the
# appliance's scripts ran it: java -Dsetup.properties=<file>; here with the settings of the build
# (sandbox paths, SSH_PORT / SSH_KNOWN_HOSTS of the SSH stand-in stubs/sshd, PASSWD_COMMAND = passwd.sh).
# The servers' names of the settings (gsb1.example.local ...) resolve through <sandbox>/remote/hosts
# to the stand-in on this machine (the system's /etc/hosts is not used or changed).
# usage: run-tool.sh <sandbox> <classes-folder> Ssh|ScpTo|PasswordChange [arguments...]
#   e.g. run-tool.sh setup/target/sandbox setup/target/classes Ssh gsb1.example.local smxd smxdpass 'echo hello; pwd'
SB="$1"; CLASSES="$2"; TOOL="$3"; shift 3
[ -f "$SB/.sandbox" ] || { echo "not a sandbox: $SB" >&2; exit 90; }
[ -f "$CLASSES/tools.classpath" ] || { echo "no $CLASSES/tools.classpath: build the setup module first" >&2; exit 91; }
case "$TOOL" in Ssh|ScpTo|PasswordChange) ;; *) echo "unknown tool $TOOL" >&2; exit 92;; esac
# without this setting PasswordChange would run this machine's /usr/bin/passwd
grep -q "^PASSWD_COMMAND=.*/passwd.sh " "$CLASSES/setup.properties" || { echo "PASSWD_COMMAND does not name passwd.sh: refusing" >&2; exit 93; }
exec java -Dsetup.properties="$CLASSES/setup.properties" -Djdk.net.hosts.file="$SB/remote/hosts" \
  -cp "$CLASSES:$(cat "$CLASSES/tools.classpath")" "jp.co.caldabex.nanako.setup.command.$TOOL" "$@"
