#!/usr/bin/env bash
# Stand-in for the Kafka distribution's bin/kafka-server-stop.sh: stops the Kafka that kafka-server-start.sh started.
exec "$(dirname "$0")/server.sh" stop kafka
