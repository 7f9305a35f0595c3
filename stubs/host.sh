#!/usr/bin/env bash
# Stand-in update host: serves FOLDER on PORT with the stand-in client, at version 1.0 by default.
# Usage: bash stubs/host.sh FOLDER PORT
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
classes=$(mktemp -d)
mkdir -p "$1/downloads"
javac -d "$classes" "$stubs/SlothLite.java"
jar cfe "$1/downloads/SlothLite.jar" SlothLite -C "$classes" .
rm -rf "$classes"
[ -f "$1/version.txt" ] || echo 1.0 > "$1/version.txt"
exec java "$stubs/Host.java" "$1" "$2"
