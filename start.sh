#!/bin/sh
# Builds the game and starts it in MicroEmulator. Without a display: Xvfb :99 & DISPLAY=:99 ./start.sh
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=test \
	-Dmdep.outputFile=target/host.classpath
# the game is loaded from its jar, so that MicroEmulator serves its resources
exec java -cp "$(cat target/host.classpath)" org.microemu.app.Main \
	--propertiesjad target/tennis.jad --appclasspath target/tennis.jar TennisMIDlet
