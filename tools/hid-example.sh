#!/usr/bin/env bash
# The README's HIDSerialDevice example: builds, then runs host.HidExample under Robolectric with the
# USB probe stand-in reading the given °C. Usage: tools/hid-example.sh 4.5
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false "-Dhid.celsius=$1" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.HidExample
