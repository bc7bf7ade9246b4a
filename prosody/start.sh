#!/usr/bin/env bash
# Starts the local Prosody for a run or the tests (installs it when missing) and registers alice and bob.
# Usage: prosody/start.sh [--fresh]   (stop it with: kill $(cat target/prosody/prosody.pid))
# --fresh (each test class) stops a running one and starts on empty data, so no roster or
# subscription left by one test reaches the next.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v prosody >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q prosody prosody-modules
fi
export IM_PROSODY_ROOT="$PWD/target/prosody"
if [ "${1:-}" = "--fresh" ]; then
  if [ -f "$IM_PROSODY_ROOT/prosody.pid" ]; then kill "$(cat "$IM_PROSODY_ROOT/prosody.pid")" 2>/dev/null || true; fi
  for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null || break; sleep 0.1; done
  rm -rf "$IM_PROSODY_ROOT/data" "$IM_PROSODY_ROOT/prosody.pid"
fi
mkdir -p "$IM_PROSODY_ROOT/data"
if [ -f "$IM_PROSODY_ROOT/prosody.pid" ] && kill -0 "$(cat "$IM_PROSODY_ROOT/prosody.pid")" 2>/dev/null; then exit 0; fi
cfg="$PWD/prosody/prosody.cfg.lua"
prosodyctl --config "$cfg" register alice localhost secret
prosodyctl --config "$cfg" register bob localhost secret
nohup prosody -F --config "$cfg" > "$IM_PROSODY_ROOT/stdout.log" 2>&1 &
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
  sleep 0.2
done
echo "prosody did not start" >&2; cat "$IM_PROSODY_ROOT"/*.log >&2; exit 1
