#!/bin/bash
# Stand-in for the appliance's file system (setup console, 023-031): fills a sandbox folder with
# the files the console reads and the stub commands (cmd.sh, passwd.sh) change. Nothing outside
# the sandbox folder is touched.
# usage: init-sandbox.sh <sandbox-folder> [--reset]
set -e
SB="$1"
[ -n "$SB" ] || { echo "usage: $0 <sandbox-folder> [--reset]" >&2; exit 2; }
case "$SB" in /|/etc|/etc/*|/usr|/usr/*|/opt|/home|/root|/var|/bin|/sbin|/lib*) echo "refusing $SB" >&2; exit 2;; esac
if [ "$2" = "--reset" ]; then rm -rf "$SB"; fi
if [ -f "$SB/.sandbox" ]; then exit 0; fi
mkdir -p "$SB"
SB="$(cd "$SB" && pwd)"

mkdir -p "$SB/etc/sysconfig/network-scripts" "$SB/opt/cse/smx/setup/props" "$SB/opt/cse/smx/common/bin" \
         "$SB/opt/cse/smx/auth/servlet/webapps/auth/WEB-INF/lib" "$SB/opt/cse/smx/setup/servlet/webapps/ROOT/WEB-INF/classes" \
         "$SB/var/log/smx/setup" "$SB/home/smxd/.ssh" "$SB/home/smxd/installer/cert" "$SB/remote" "$SB/gsb"

# --- the appliance's network files (/etc) ---
cat > "$SB/etc/sysconfig/network" <<X
NETWORKING=yes
HOSTNAME=auth1.example.local
GATEWAY=192.168.10.1
X
cat > "$SB/etc/sysconfig/network-scripts/ifcfg-eth0" <<X
DEVICE=eth0
BOOTPROTO=static
IPADDR=192.168.10.11
NETMASK=255.255.255.0
NETWORK=192.168.10.0
BROADCAST=192.168.10.255
ONBOOT=yes
X
cat > "$SB/etc/sysconfig/network-scripts/ifcfg-eth1" <<X
DEVICE=eth1
BOOTPROTO=static
IPADDR=
NETMASK=
ONBOOT=no
X
cat > "$SB/etc/resolv.conf" <<X
search example.local
nameserver 192.168.10.2
X
cat > "$SB/etc/hosts" <<X
127.0.0.1	localhost.localdomain localhost
192.168.10.11	auth1.example.local auth1
192.168.10.21	gsb1.example.local gsb1
X
# the number of the last setup log (the console counts on from it; the setup command tools log under it)
echo 0 > "$SB/var/log/smx/setup/lognumber"
# users of the appliance and their passwords (sha256 of the password; root/rootpass, smxd/smxdpass)
{
  echo "root:$(printf '%s' rootpass | sha256sum | cut -d' ' -f1)"
  echo "smxd:$(printf '%s' smxdpass | sha256sum | cut -d' ' -f1)"
} > "$SB/etc/shadow"
# addresses that answer a ping (server_ping)
printf '192.168.10.11\n192.168.10.21\n' > "$SB/etc/ping-alive"

# --- what is installed (/opt/cse/smx) ---
cat > "$SB/opt/cse/smx/common/bin/securematrix_infomartion.txt" <<X
# SecureMatrix information
SVR_FULL="SecureMatrix Authentication Server"
SVR_MINI="Auth"
X
cat > "$SB/opt/cse/smx/setup/servlet/webapps/ROOT/WEB-INF/classes/smx_info.props" <<X
SMX_VERSION="3.5.0"
SVR_FULL="SecureMatrix Authentication Server"
SVR_MINI="Auth"
X
# nanakoutil.jar of the auth server: its manifest holds the version (Version reads smx-* entries)
TMPD="$(mktemp -d)"
printf 'smx-version: smx-3_5_0\nsmx-revision: 1\n' > "$TMPD/manifest.txt"
echo "nanakoutil stand-in" > "$TMPD/README"
( cd "$TMPD" && jar cfm "$SB/opt/cse/smx/auth/servlet/webapps/auth/WEB-INF/lib/nanakoutil.jar" manifest.txt README )
rm -rf "$TMPD"
# the keys of the setup state (SETUPKEY_HOME/setup.properties): CONFIGURE=false until the first SMX setup
cat > "$SB/opt/cse/smx/setup/setup.properties" <<X
CONFIGURE=false
X

# --- set-up SMX servers (SETUP_HOME/<server>_setup.props) ---
P="$SB/opt/cse/smx/setup/props"
cat > "$P/auth1_setup.props" <<X
IP="192.168.10.11"
HOST="auth1"
DOMAIN="example.local"
RADIUS_SW="n"
SMX_SLL_SW="n"
SMX_SLL_URL=""
WIN_SW="n"
SMTP="192.168.10.5"
NTP="192.168.10.6"
OU="Security"
O="Example"
L="Minato"
ST="Tokyo"
C="JP"
MAKE_CERT_SW="y"
MAKE_CERT_VIEW="false"
X
cat > "$P/gsb1_setup.props" <<X
GSB_IP="192.168.10.21"
HOST="gsb1"
DOMAIN="example.local"
FQDN="gsb1.example.local"
TOKEN_SW="n"
TOKEN_URL=""
SMTP="192.168.10.5"
NTP="192.168.10.6"
OU="Security"
O="Example"
L="Minato"
ST="Tokyo"
C="JP"
MAKE_CERT_SW="y"
MAKE_OUT_CERT_SW="n"
MAKE_CERT_VIEW="false"
X

# --- the GSB's server certificate (gsb_cert_get / _export / _import work on it) ---
mkdir -p "$SB/gsb/gsb1.example.local"
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/C=JP/ST=Tokyo/L=Minato/O=Example/OU=Security/CN=gsb1.example.local" \
  -keyout "$SB/gsb/gsb1.example.local/server.key" -out "$SB/gsb/gsb1.example.local/server.crt" 2>/dev/null

# --- smxd's key pair (SmxReflectExecute copies id_rsa.pub to the other servers) ---
ssh-keygen -q -t rsa -b 2048 -N "" -C smxd@auth1 -f "$SB/home/smxd/.ssh/id_rsa" 2>/dev/null || true

# --- the other SMX servers, as the SSH stand-in (stubs/sshd) serves them: its file system is remote/ ---
R="$SB/remote"
mkdir -p "$R/home/smxd/.ssh" "$R/home/smxd/installer/cert" "$R/home/root" "$R/opt/cse/smx/setup/bin" "$R/tmp"
# the servers' names of the settings; the tools resolve them through this file (-Djdk.net.hosts.file), to the stand-in
echo "127.0.0.1 localhost auth1 auth1.example.local auth2 auth2.example.local gsb1 gsb1.example.local isb1 isb1.example.local" > "$R/hosts"
# SMX_REGIST_CMD on the other servers: smxd's public keys sent by ScpTo become authorized keys
cat > "$R/opt/cse/smx/setup/bin/regist_authorized_keys2.sh" <<'X'
#!/bin/bash
# stand-in for the other servers' key registration: the copied public keys become smxd's authorized keys
cat "$HOME"/installer/cert/*.pub >> "$HOME/.ssh/authorized_keys2" && echo "registered: $(wc -l < "$HOME/.ssh/authorized_keys2") key(s)"
X
chmod +x "$R/opt/cse/smx/setup/bin/regist_authorized_keys2.sh"

touch "$SB/commands.log"
echo "$(date '+%F %T') sandbox made" > "$SB/.sandbox"
