#!/bin/sh
# Builds aw.Evader, lays out a Robocode home in robocode/ and runs a headless battle in it.
# Usage: ./battle.sh [FILE.battle]   (default: default.battle)
set -e
here=$(cd "$(dirname "$0")" && pwd)
battle=$(realpath "${1:-$here/default.battle}")
cd "$here"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
classpath=$(cat target/classpath.txt)
mkdir -p robocode/robots
cp target/evader-1.0.jar robocode/robots/
cp "$(echo "$classpath" | tr ':' '\n' | grep 'robocode.samples')" robocode/robots/
cd robocode
java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
    -cp "$classpath" robocode.Robocode -battle "$battle" -nodisplay -results results.txt
cat results.txt
