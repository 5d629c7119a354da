#!/usr/bin/env bash
# Stand-in for the workshop's SMB share: the real thing, Debian's Samba (smbd), started in the
# foreground on 127.0.0.1 on a port of its own, with one user and one share over a folder.
# Needs root (it adds a Unix account for the Samba user) and the samba package.
#
#   stubs/smb.sh <port> <user> <password> <share name> <folder>
# Prints "listening on 127.0.0.1:<port>" once smbd accepts connections; stops with smbd (kill it).
set -euo pipefail
port=$1 user=$2 password=$3 share=$4 folder=$5
state=$(mktemp -d /tmp/smb-stub.XXXXXX)
mkdir -p "$folder" "$state"/{private,lock,state,cache,pid}
id -u "$user" >/dev/null 2>&1 || useradd --no-create-home --shell /usr/sbin/nologin "$user"
cat >"$state/smb.conf" <<CONF
[global]
    server role = standalone server
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = $port
    disable netbios = yes
    server min protocol = SMB2_10
    passdb backend = tdbsam:$state/private/passdb.tdb
    private dir = $state/private
    lock directory = $state/lock
    state directory = $state/state
    cache directory = $state/cache
    pid directory = $state/pid
    ncalrpc dir = $state/ncalrpc
    log file = $state/log.%m
    load printers = no
    printcap name = /dev/null
[$share]
    path = $folder
    valid users = $user
    # Files are written as the account running this script, so any folder it can write will do.
    force user = $(id -un)
    read only = no
CONF
printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$state/smb.conf" -s -a "$user" >/dev/null
smbd --foreground --configfile="$state/smb.conf" </dev/null >"$state/smbd.out" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null; rm -rf "$state"' EXIT TERM INT
for _ in $(seq 100); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "listening on 127.0.0.1:$port"
    wait $pid
    exit
  fi
  kill -0 $pid 2>/dev/null || { cat "$state/smbd.out" >&2; exit 1; }
  sleep 0.1
done
echo "smbd did not start" >&2
exit 1
