#!/bin/bash
# Starts one command-line tool of the product (admin Cmd*, ape, monitor, LicenseCmd, the nanako
# console client, TestRequest, Version, SendMail, MethodManager):
#
#   bash conf/tools/tool.sh <main class> [-Dname=value ...] [arguments ...]
#
# Run it from the repository root (the settings name files relative to it); the console client
# from stubs/getnanakopass (it runs ./getnanakopass.exe).
# Class path: conf/tools (settings and bundles of the tools), the core jar and its dependency jars.
# Build the core jar first:  mvn -q -o -pl core install -DskipTests
# The dependency list is written once to core/target/tools.classpath (mvn dependency:build-classpath).
# -Dnanako.param defaults to conf/tools/param/ (nanakoapi.props, nanakosvr.props).
# JAVA_OPTS adds JVM options.
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)"
JAR="$ROOT/core/target/core-1.0-SNAPSHOT.jar"
DEPS="$ROOT/core/target/tools.classpath"
if [ ! -f "$JAR" ]; then
    echo "tool.sh: $JAR missing; run: mvn -q -o -pl core install -DskipTests" >&2
    exit 1
fi
if [ ! -s "$DEPS" ]; then
    (cd "$ROOT" && mvn -q -pl core dependency:build-classpath -Dmdep.outputFile="$DEPS" >&2)
fi
CLASS="$1"
shift
OPTS=()
while [ $# -gt 0 ] && [[ "$1" == -D* ]]; do
    OPTS+=("$1")
    shift
done
exec java --add-exports java.sql.rowset/com.sun.rowset=ALL-UNNAMED ${JAVA_OPTS:-} \
    -cp "$ROOT/conf/tools:$JAR:$(cat "$DEPS")" \
    -Dnanako.param="$ROOT/conf/tools/param/" "${OPTS[@]}" "$CLASS" "$@"
