#!/usr/bin/env bash
# Stand-in for the Kafka distribution's bin/zookeeper-server-stop.sh: stops the ZooKeeper that zookeeper-server-start.sh started.
exec "$(dirname "$0")/server.sh" stop zookeeper
