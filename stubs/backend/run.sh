#!/bin/sh
# Stand-in backend: starts it for a person, in the foreground (as root: it binds 127.0.0.1:443 and :80).
# Usage: stubs/backend/run.sh [data-dir]   (default data-dir: stubs/backend/data; the developer key is printed,
# or set with STUB_DEV_KEY=...)
set -e
cd "$(dirname "$0")/../.."
mvn -B -o -q test-compile
GSON="${HOME}/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar"
exec java ${STUB_DEV_KEY:+-Dstubbackend.devKey=$STUB_DEV_KEY} -cp target/test-classes:"$GSON" backend.StubBackend "$@"
