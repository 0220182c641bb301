#!/bin/bash
# Stand-in for the setting commands the console runs on a server over ssh (session timeouts, language, panel
# mode, ActiveX, SmxKeyProtect link/method, login panel design id of a gateway / auth host: the
# session_timeout_set_gsb1, ctran_timeout_set_auth1, language_set_gsb1, ..., design_id_gsb1 commands of
# user.properties). The server is a folder of the sandbox; the setting is written as name=value into its
# settings.properties (replacing the old line). Usage: host_setting.sh <server folder> <name> <value...>
set -e
DIR=$1; NAME=$2; shift 2
mkdir -p "$DIR"; F="$DIR/settings.properties"; touch "$F"
grep -v "^$NAME=" "$F" > "$F.tmp" || true
echo "$NAME=$*" >> "$F.tmp"; mv "$F.tmp" "$F"
