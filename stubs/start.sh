#!/usr/bin/env bash
# Start command: the stand-in alerts server on 127.0.0.1, then the app under Robolectric (the phone)
# with its server address setting pointed at it; the stand-in stops when the app run ends.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${PORT:-8787}"
mkdir -p target
python3 stubs/alerts_server.py "$port" > target/stand-in.log 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null || true' EXIT
python3 - "$port" <<'PY'
import sys, time, urllib.request
for _ in range(100):
    try:
        urllib.request.urlopen(f"http://127.0.0.1:{sys.argv[1]}/api/health", timeout=1); break
    except Exception:
        time.sleep(0.1)
else:
    sys.exit("stand-in alerts server did not start (see target/stand-in.log)")
PY
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dquanoren.server="http://127.0.0.1:$port" -Dkotlin.compiler.daemon=false
