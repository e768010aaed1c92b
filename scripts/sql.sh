#!/usr/bin/env bash
# Runs a Flink SQL script in a local Flink (Flink's SQL Client, embedded, local execution target)
# with this project's connectors and the JDBC drivers on the classpath. Usage: scripts/sql.sh FILE.sql
set -eu
sql=$(realpath "$1")
cd "$(dirname "$0")/.."
export FLINK_CONF_DIR=$PWD/conf
mvn -B -q install -DskipTests
mvn -B -q -f 002_jdbc/pom.xml exec:java -Dsql="$sql"
