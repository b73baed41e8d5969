#!/usr/bin/env bash
# Stand-in for the Kafka distribution's bin/kafka-server-start.sh: runs the real Kafka with the given properties file.
exec "$(dirname "$0")/server.sh" start kafka kafka.Kafka "$1"
