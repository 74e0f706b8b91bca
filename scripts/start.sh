#!/usr/bin/env bash
# Starts the archive back end on port 8080: MariaDB and Redis (scripts/services.sh), the WeCom
# server API stand-in (stubs/wecom-api) on 127.0.0.1:$WECOM_API_PORT with the data file
# $WECOM_API_DATA, then the program with mvn spring-boot:run, pointed at the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."

bash scripts/services.sh

DATA="${WECOM_API_DATA:-stubs/wecom-api/data.json}"
PORT="${WECOM_API_PORT:-18090}"
python3 stubs/wecom-api/server.py "$DATA" "$PORT" &
STUB_PID=$!
trap 'kill $STUB_PID 2>/dev/null || true' EXIT

# The stand-in keeps its tokens in memory, so tokens cached from an earlier run are unknown to it.
redis-cli -h 127.0.0.1 del wecom:access_token wecom:contact_access_token >/dev/null

export WECOM_API_BASE_URL="http://127.0.0.1:$PORT"
WECOM_CORP_ID="$(python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["corpid"])' "$DATA")"
WECOM_AGENT_SECRET="$(python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["secrets"][0])' "$DATA")"
export WECOM_CORP_ID WECOM_AGENT_SECRET

mvn -B -q spring-boot:run
