#!/bin/bash
# Stand-in for the attack-lock auto-cancel job of the auth host (run by cron, registered by
# AttackLockAutoCancellEntry): when AUTO_CANCELL_FLAG=1 in the settings file, frees every attack-locked
# user (lock_info.attack_lock 1 -> 0, the attack counter back to 0) of the main database.
# Usage: attacklock_auto_cancel.sh <attacklock_auto_cancell.properties>
# The database: PGHOST/PGPORT/PGUSER/PGPASSWORD/NANAKODB, defaults of db/nanako-pools.properties.
PROPS=$1
grep -q '^AUTO_CANCELL_FLAG=1' "$PROPS" || { echo "auto cancel off"; exit 0; }
export PGHOST=${PGHOST:-localhost} PGPORT=${PGPORT:-5432} PGUSER=${PGUSER:-nanako} PGPASSWORD=${PGPASSWORD:-nanako}
psql -X -d "${NANAKODB:-nanako}" -c "update lock_info set attack_lock = '0', attack_flag = '0', attack_num = 0, update_date = now(), update_id = 'attacklock_auto_cancel' where attack_lock = '1' and delete_flag != '1'"
