#!/usr/bin/env bash
# The README's Node SDK example: builds, then runs host.node.NodeExample under Robolectric with the
# Node stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false "$@" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.node.NodeExample
