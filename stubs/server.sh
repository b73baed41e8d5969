#!/usr/bin/env bash
# Stand-in shared by the stand-ins of the Kafka distribution's bin scripts in stubs/.
# server.sh start NAME MAIN_CLASS PROPERTIES: resolves the real servers from Maven Central (stubs/pom.xml)
# on first use, records the process id in stubs/target/NAME.pid and runs MAIN_CLASS in the foreground,
# its log on stdout. server.sh stop NAME: stops the process whose id was recorded, if any.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
pid="$dir/target/$2.pid"
case "$1" in
start)
	[ -s "$dir/target/classpath" ] || mvn -B -q -f "$dir/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/target/classpath"
	echo $$ > "$pid"
	exec java -Dorg.slf4j.simpleLogger.logFile=System.out -Dorg.slf4j.simpleLogger.showThreadName=false \
		-Dorg.slf4j.simpleLogger.showLogName=false -cp "$(cat "$dir/target/classpath")" "$3" "$4" 2>&1 ;;
stop)
	if [ -s "$pid" ]; then kill "$(cat "$pid")" || true; rm -f "$pid"; fi ;;
esac
