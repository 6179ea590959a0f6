#!/usr/bin/env bash
# The start: builds the app and its host, then runs host.Start (Robolectric as the host) with this
# shell's standard input. Properties go before the script's other arguments, for example
#   tools/start.sh -Dstart.activity=.activities.MainActivity
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false "$@" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.Start
