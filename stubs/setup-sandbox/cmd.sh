#!/bin/bash
# Stand-in for the OS commands of the setup console (command.properties): each command does its
# work on the sandbox folder made by init-sandbox.sh instead of the appliance's /etc, services,
# certificates and other servers. Every call is recorded in <sandbox>/commands.log.
# usage: cmd.sh <sandbox-folder> <command-name> [parameters...]
SB="$1"; NAME="$2"; shift 2
[ -f "$SB/.sandbox" ] || { echo "not a sandbox: $SB" >&2; exit 90; }
SB="$(cd "$SB" && pwd)"
HERE="$(cd "$(dirname "$0")" && pwd)"
P="$SB/opt/cse/smx/setup/props"
ETC="$SB/etc"
# (passwords given to passwdcheck, ssh and scpto are not recorded)
case "$NAME" in
  passwdcheck) args="$1 ****";; ssh) args="$2 $3 **** ${*:5}";; scpto) args="$2 $3 ****";; *) args="$*";;
esac
echo "$(date '+%F %T') $NAME $args" >> "$SB/commands.log"

prop() { # prop <file> <key>: value of KEY=value, quotes removed
  sed -n "s/^$2=//p" "$1" 2>/dev/null | head -1 | sed -e 's/^"//' -e 's/"$//'
}

case "$NAME" in
system_setup)
  # the network files -> SYS_SETUP (system_setup.props)
  fqdn=$(prop "$ETC/sysconfig/network" HOSTNAME)
  {
    echo "HOSTNAME=${fqdn%%.*}"
    if [ "$fqdn" != "${fqdn#*.}" ]; then echo "DOMAIN_NAME=${fqdn#*.}"; else echo "DOMAIN_NAME="; fi
    echo "DEFAULT_GATEWAY=$(prop "$ETC/sysconfig/network" GATEWAY)"
    ns=($(sed -n 's/^nameserver[ \t]*//p' "$ETC/resolv.conf"))
    echo "DNS_PRIMARY=${ns[0]}"
    echo "DNS_SECONDARY=${ns[1]}"
    i=0
    while [ -f "$ETC/sysconfig/network-scripts/ifcfg-eth$i" ]; do
      f="$ETC/sysconfig/network-scripts/ifcfg-eth$i"
      echo "IP$i=$(prop "$f" IPADDR)"
      echo "NETMASK$i=$(prop "$f" NETMASK)"
      echo "ONBOOT$i=$(prop "$f" ONBOOT)"
      i=$((i+1))
    done
  } > "$P/system_setup.props" || exit 1
  exit 0 ;;
system_input)
  # SYS_INPUT (system_input.props) -> the network files; return codes as SystemNetworkReflectExecute reads them
  IN="$P/system_input.props"
  [ -f "$IN" ] || exit 1
  host=$(prop "$IN" HOSTNAME); dom=$(prop "$IN" DOMAIN_NAME)
  oldfqdn=$(prop "$ETC/sysconfig/network" HOSTNAME)
  cp -p "$ETC/sysconfig/network" "$ETC/sysconfig/network.bak" || exit 2
  cp -p "$ETC/resolv.conf" "$ETC/resolv.conf.bak" || exit 3
  cp -p "$ETC/hosts" "$ETC/hosts.bak" || exit 4
  i=0
  while [ -f "$ETC/sysconfig/network-scripts/ifcfg-eth$i" ]; do
    cp -p "$ETC/sysconfig/network-scripts/ifcfg-eth$i" "$ETC/sysconfig/network-scripts/ifcfg-eth$i.bak" || exit 5
    i=$((i+1))
  done
  printf 'NETWORKING=yes\nHOSTNAME=%s.%s\nGATEWAY=%s\n' "$host" "$dom" "$(prop "$IN" DEFAULT_GATEWAY)" > "$ETC/sysconfig/network" || exit 6
  first=""
  for i in 0 1 2 3 4 5 6 7; do
    grep -q "^IP$i=" "$IN" || continue
    ip=$(prop "$IN" IP$i); boot=$(prop "$IN" ONBOOT$i)
    [ -z "$first" ] && [ "$boot" = "yes" ] && first="$ip"
    printf 'DEVICE=eth%s\nBOOTPROTO=static\nIPADDR=%s\nNETMASK=%s\nNETWORK=%s\nBROADCAST=%s\nONBOOT=%s\n' \
      "$i" "$ip" "$(prop "$IN" NETMASK$i)" "$(prop "$IN" NETWORK$i)" "$(prop "$IN" BROADCAST$i)" "$boot" \
      > "$ETC/sysconfig/network-scripts/ifcfg-eth$i" || exit 7
  done
  {
    echo "search $dom"
    for k in DNS_PRIMARY DNS_SECONDARY; do v=$(prop "$IN" $k); if [ -n "$v" ]; then echo "nameserver $v"; fi; done
  } > "$ETC/resolv.conf" || exit 8
  {
    grep -v -F "$oldfqdn" "$ETC/hosts.bak" | grep -v -w -F "$host.$dom"
    [ -n "$first" ] && printf '%s\t%s.%s %s\n' "$first" "$host" "$dom" "$host"
  } > "$ETC/hosts.new" && mv "$ETC/hosts.new" "$ETC/hosts" || exit 9
  exit 0 ;;
passwdcheck)
  # passwdcheck <user> <password>: 0 when it is the user's password in the sandbox's etc/shadow
  user="$1"; pw="$2"
  h=$(printf '%s' "$pw" | sha256sum | cut -d' ' -f1)
  grep -q -x "$user:$h" "$ETC/shadow" && exit 0
  exit 1 ;;
chown)
  # chown <owner:group> <file>: the sandbox has no users; the owner is only recorded, and only files inside it are accepted
  f="$(readlink -f "$2")"
  case "$f" in "$SB"/*) echo "$1 $f" >> "$SB/owners"; exit 0;; *) echo "outside the sandbox: $2" >&2; exit 1;; esac ;;
shutdown_r_now|service_network_restart)
  # reboot / network restart: nothing is restarted; the call is recorded
  echo "$(date '+%F %T') $NAME" >> "$SB/reboot.log"
  exit 0 ;;
auth1_setup)
  # makes auth1_setup.props from the system settings when it is missing
  [ -f "$P/auth1_setup.props" ] && exit 0
  printf 'IP="%s"\nHOST="%s"\nDOMAIN="%s"\nRADIUS_SW="n"\nSMX_SLL_SW="n"\nSMX_SLL_URL=""\nWIN_SW="n"\nSMTP=""\nNTP=""\n' \
    "$(prop "$P/system_setup.props" IP0)" "$(prop "$P/system_setup.props" HOSTNAME)" "$(prop "$P/system_setup.props" DOMAIN_NAME)" > "$P/auth1_setup.props"
  exit $? ;;
get_setup_props)
  # the setup state of the servers: the props of SETUP_HOME are already the state
  ls "$P"/*_setup.props >/dev/null 2>&1; exit 0 ;;
server_ping)
  # one character per server (auth1 auth2 gsb1..8 isb1..2): 1 when its address (input settings
  # first, else set-up settings) answers, i.e. is listed in etc/ping-alive, else 0
  out=""
  for s in auth1 auth2 gsb1 gsb2 gsb3 gsb4 gsb5 gsb6 gsb7 gsb8 isb1 isb2; do
    f="$P/${s}_input.props"; [ -f "$f" ] || f="$P/${s}_setup.props"
    ip=""
    if [ -f "$f" ]; then ip=$(prop "$f" IP); [ -n "$ip" ] || ip=$(prop "$f" GSB_IP); [ -n "$ip" ] || ip=$(prop "$f" ISB_IP); fi
    if [ -n "$ip" ] && grep -q -x -F "$ip" "$ETC/ping-alive"; then out="${out}1"; else out="${out}0"; fi
  done
  echo "$out"; exit 0 ;;
primary_auth_install|primary_auth_certify|primary_auth_license|primary_auth_append_hosts|primary_auth_configure|\
secondary_auth_install|secondary_auth_configure|secondary_auth_certify|secondary_auth_license|\
gsb_install|gsb_configure|gsb_certify|isb_install|isb_configure|isb_certify|other_server_process|post_process|service_stop|service_start)
  # SMX install / configure steps: the input settings become the set-up settings of the server(s)
  case "$NAME" in
    primary_auth_*) list="auth1";; secondary_auth_*) list="auth2";;
    gsb_*) list="gsb1 gsb2 gsb3 gsb4 gsb5 gsb6 gsb7 gsb8";; isb_*) list="isb1 isb2";; *) list="";;
  esac
  for s in $list; do [ -f "$P/${s}_input.props" ] && cp "$P/${s}_input.props" "$P/${s}_setup.props"; done
  if [ "$NAME" = "post_process" ]; then sed -i 's/^CONFIGURE=.*/CONFIGURE=true/' "$SB/opt/cse/smx/setup/setup.properties"; fi
  exit 0 ;;
gsb_cert_get)
  # gsb_cert_get <fqdn>: subject, issuer, expiry, date from which it may be renewed (30 days before)
  c="$SB/gsb/$1/server.crt"; [ -f "$c" ] || { echo "no certificate for $1" >&2; exit 1; }
  openssl x509 -in "$c" -noout -subject -nameopt RFC2253 | sed 's/^subject=//'
  openssl x509 -in "$c" -noout -issuer -nameopt RFC2253 | sed 's/^issuer=//'
  end=$(openssl x509 -in "$c" -noout -enddate | sed 's/^notAfter=//')
  date -d "$end" '+%Y/%m/%d'
  date -d "$end -30 days" '+%Y/%m/%d'
  exit 0 ;;
gsb_cert_export)
  # gsb_cert_export <fqdn>: the GSB's key and certificate as a Java key store, SMXD_CERT_DIR/gsb_out.jks
  d="$SB/gsb/$1"; [ -f "$d/server.crt" ] || exit 1
  out="$SB/home/smxd/installer/cert"
  rm -f "$out/gsb_out.jks" "$out/gsb_out.p12"
  openssl pkcs12 -export -in "$d/server.crt" -inkey "$d/server.key" -name gsb -passout pass:changeit -out "$out/gsb_out.p12" || exit 2
  keytool -importkeystore -noprompt -srckeystore "$out/gsb_out.p12" -srcstoretype PKCS12 -srcstorepass changeit \
    -destkeystore "$out/gsb_out.jks" -deststoretype JKS -deststorepass changeit >/dev/null 2>&1 || exit 3
  rm -f "$out/gsb_out.p12"; exit 0 ;;
gsb_csr_export)
  # gsb_csr_export <host.domain> <input props>: a new key and signing request of the GSB, zipped as
  # SMXD_CERT_DIR/gsb_out_<host>.zip (the host name without its domain, as SmxCsrExport waits for it)
  host="${1%%.*}"; out="$SB/home/smxd/installer/cert"; t="$(mktemp -d)"
  f="$P/gsb1_input.props"
  for g in "$P"/gsb*_input.props; do [ "$(prop "$g" HOST)" = "$host" ] && f="$g"; done
  subj="/C=$(prop "$f" C_OUT)/ST=$(prop "$f" ST_OUT)/L=$(prop "$f" L_OUT)/O=$(prop "$f" O_OUT)/OU=$(prop "$f" OU_OUT)/CN=$(prop "$f" CN_OUT)"
  bits=$(prop "$f" KEYSIZE_OUT); [ -n "$bits" ] || bits=2048
  openssl req -new -newkey rsa:$bits -nodes -subj "$subj" -keyout "$t/gsb_out.key" -out "$t/gsb_out.csr" 2>/dev/null || exit 1
  ( cd "$t" && jar cfM "$out/gsb_out_$host.zip" gsb_out.csr ) || exit 2
  rm -rf "$t"; exit 0 ;;
gsb_cert_import)
  # gsb_cert_import <fqdn>: the uploaded certificate (SETUP_HOME/cert.txt, PEM) becomes the GSB's certificate
  d="$SB/gsb/$1"; c="$P/cert.txt"
  [ -f "$c" ] || exit 1
  openssl x509 -in "$c" -noout 2>/dev/null || exit 2
  mkdir -p "$d"; cp "$c" "$d/server.crt"
  for f in root_cert.txt middle_cert1.txt middle_cert2.txt signout_cert.txt; do [ -f "$P/$f" ] && cp "$P/$f" "$d/$f"; done
  exit 0 ;;
gsb_restart)
  # gsb_restart <fqdn>: nothing is restarted; the call is recorded
  [ -d "$SB/gsb/$1" ] || exit 1
  echo "$(date '+%F %T') gsb_restart $1" >> "$SB/reboot.log"; exit 0 ;;
ssh)
  # ssh <classes-folder> <host> <user> <password> <command...>: Ssh against the SSH stand-in (stubs/sshd)
  exec /bin/bash "$HERE/run-tool.sh" "$SB" "$1" Ssh "$2" "$3" "$4" "${*:5}" ;;
scpto)
  # scpto <classes-folder> <file> <user@host:file> <password>: ScpTo against the SSH stand-in
  exec /bin/bash "$HERE/run-tool.sh" "$SB" "$1" ScpTo "$2" "$3" "$4" ;;
*)
  echo "unknown command $NAME" >&2; exit 99 ;;
esac
