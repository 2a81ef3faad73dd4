#!/usr/bin/env bash
# Starts a private Samba server for the LAN tests (NetworkTest), on 127.0.0.1:445 only.
# Idempotent: a running server is left as it is. Needs root and Debian's samba package.
#   share "media" -> $SMB_TEST_DIR/media (default /tmp/bsp-samba/media), filled by the tests
#   user bsptest, password bsppass
# Stop it with: kill $(cat /tmp/bsp-samba/run/smbd.pid)
set -eu
base=${SMB_TEST_DIR:-/tmp/bsp-samba}
user=bsptest pass=bsppass
conf=$base/smb.conf
mkdir -p $base/media $base/private $base/lock $base/state $base/cache $base/run $base/ncalrpc $base/log
chmod 755 $base $base/media
cat > $conf <<EOF
[global]
   server role = standalone server
   workgroup = WORKGROUP
   netbios name = BSPTEST
   interfaces = lo
   bind interfaces only = yes
   hosts allow = 127.0.0.1 ::1
   smb ports = 445
   disable netbios = yes
   server min protocol = NT1
   ntlm auth = yes
   private dir = $base/private
   lock directory = $base/lock
   state directory = $base/state
   cache directory = $base/cache
   pid directory = $base/run
   ncalrpc dir = $base/ncalrpc
   log file = $base/log/%m.log
   load printers = no
   printcap name = /dev/null
   disable spoolss = yes
[media]
   path = $base/media
   read only = yes
   valid users = $user
EOF
id $user >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin $user
pdbedit -s $conf -L 2>/dev/null | grep -q "^$user:" || printf '%s\n%s\n' $pass $pass | smbpasswd -c $conf -s -a $user >/dev/null
if ! { [ -f $base/run/smbd.pid ] && kill -0 "$(cat $base/run/smbd.pid)" 2>/dev/null; }; then
  smbd -D -s $conf
fi
for i in $(seq 50); do
  kill -0 "$(cat $base/run/smbd.pid 2>/dev/null)" 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
  sleep 0.2
done
echo "smbd did not start; see $base/log" >&2
exit 1
