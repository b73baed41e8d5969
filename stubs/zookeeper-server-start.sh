#!/usr/bin/env bash
# Stand-in for the Kafka distribution's bin/zookeeper-server-start.sh: runs the real ZooKeeper with the given properties file.
exec "$(dirname "$0")/server.sh" start zookeeper org.apache.zookeeper.server.quorum.QuorumPeerMain "$1"
