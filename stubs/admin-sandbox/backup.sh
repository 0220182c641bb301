#!/bin/bash
# Stand-in for the backups of a server and their fetching (user.properties: backup_list_<server>.command,
# get_backup_shell). The server is a folder of the sandbox; its backups are the files of <server>/backup/.
#   backup.sh make <server folder>                  the nightly backup job: a dated tar.gz of the server folder
#   backup.sh list <server folder>                  the backups, one path a line (BackupTop's list)
#   backup.sh get <sandbox> <host> <path> <local>   scp of one backup to the console (BackupDownload); the path
#                                                   must be a file of a backup/ folder inside the sandbox
set -e
case "$1" in
  make)
    mkdir -p "$2/backup"
    tar -czf "$2/backup/backup_$(date +%Y%m%d%H%M%S).tar.gz" -C "$2" --exclude=./backup . ;;
  list)
    mkdir -p "$2/backup"
    find "$(cd "$2/backup" && pwd)" -maxdepth 1 -type f | sort ;;
  get)
    SANDBOX=$(cd "$2" && pwd); FILE=$(readlink -f "$4")
    case "$FILE" in
      "$SANDBOX"/*/backup/*) cp "$FILE" "$5" ;;
      *) echo "not a backup of the sandbox: $4" >&2; exit 1 ;;
    esac ;;
  *) echo "usage: backup.sh make|list|get ..." >&2; exit 1 ;;
esac
