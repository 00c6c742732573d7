#!/bin/bash
# Starts Prosody for the tests on 127.0.0.1:5222, domain localhost, config and data under target/prosody,
# users tv and admin (password "secret"), STARTTLS with the certificate beside this script.
set -e
cd "$(dirname "$0")/.."
dir=$PWD/target/prosody
[ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null && sleep 1
rm -rf "$dir" && mkdir -p "$dir/data"
cat > "$dir/prosody.cfg.lua" <<CFG
prosody_user = "$(id -un)"
data_path = "$dir/data"
log = { info = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping" }
modules_disabled = { "posix", "s2s", "offline" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
certificates = "$PWD/prosody"
VirtualHost "localhost"
CFG
for user in tv admin; do prosodyctl --config "$dir/prosody.cfg.lua" register $user localhost secret; done
nohup prosody --config "$dir/prosody.cfg.lua" > "$dir/out.log" 2>&1 &
echo $! > "$dir/pid"
until (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null; do sleep 0.2; done
