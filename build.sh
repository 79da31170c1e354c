#!/usr/bin/env bash
# Builds the library and runs every test. Maven puts no AAR on a class path, so the classes of
# androidx.webkit and androidx.test:monitor are taken out of their AARs first.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B dependency:copy@aar
for aar in target/aar/*.aar; do
  unzip -o -q -p "$aar" classes.jar > "${aar%.aar}.jar"
done
mvn -B test "$@"
node --test src/test/js/
