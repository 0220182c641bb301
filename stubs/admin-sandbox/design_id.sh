#!/bin/bash
# Stand-in for switching the login panel design of a server (design_id_gsb1 / design_set_auth1 of
# user.properties): writes DESIGN_ID=<id> into <server design folder>/design.properties, which the server's
# login.LoginPanelDesign reads again when told (ReflectAPI / AdminReflectAPI METHOD=getDESIGN).
# Usage: design_id.sh <server design folder> <id>
set -e
mkdir -p "$1"
printf '# The login panel design in use (written by the admin console)\nDESIGN_ID=%s\n' "$2" > "$1/design.properties"
