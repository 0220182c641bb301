#!/bin/bash
# Stand-in for the login panel design commands of the console (user.properties: design_temp_delete,
# design_img_copy, design_img_delete, design_forward; *.command design_delete_gsb1): the design store of the
# console is <DesignPropertiesPath> (<id>.properties) and <ADMIN_HOME>parts/<id>/ (images); forwarding copies a
# design to the design folders of the servers that show the login panel (this console's own and the gateway's).
#   design.sh temp_delete <parts> <name>            removes the work folder <parts>/<name>
#   design.sh img_copy <parts> <from> <to>          copies the images of one design folder to another
#   design.sh img_delete <parts> <id>               removes the images of a design
#   design.sh forward <store> <parts> <server design folder>... <id>   copies <id>.properties and its images
#   design.sh delete <server design folder>... <id> removes a design from the servers
# (the console appends the id as the last argument)
set -e
OP=$1; shift
case "$OP" in
  temp_delete) rm -rf "$1/$2" ;;
  img_copy) mkdir -p "$1/$3"; [ -d "$1/$2" ] && cp -r "$1/$2/." "$1/$3/" || true ;;
  img_delete) rm -rf "$1/$2" ;;
  forward)
    STORE=$1; PARTS=$2; ID=${@: -1}; shift 2
    for D in "${@:1:$#-1}"; do
      mkdir -p "$D"; cp "$STORE/$ID.properties" "$D/$ID.properties"
      [ -d "$PARTS/$ID" ] && { mkdir -p "$D/parts/$ID"; cp -r "$PARTS/$ID/." "$D/parts/$ID/"; } || true
    done ;;
  delete)
    ID=${@: -1}
    for D in "${@:1:$#-1}"; do rm -rf "$D/$ID.properties" "$D/parts/$ID"; done ;;
  *) echo "usage: design.sh temp_delete|img_copy|img_delete|forward|delete ..." >&2; exit 1 ;;
esac
