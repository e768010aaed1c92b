#!/usr/bin/env bash
# Installs (when missing) and starts, on 127.0.0.1, the servers the tests and examples use:
# InfluxDB 1.x (:8086), ClickHouse (:8123) and PostgreSQL 15 (:5432, the stand-in for GaussDB).
# Safe to run again: a server that already answers is left as it is.
set -eu
need=()
command -v influxd >/dev/null || need+=(influxdb)
[ -x /usr/sbin/clickhouse-server ] || need+=(clickhouse-server clickhouse-client)
[ -x /usr/lib/postgresql/15/bin/postgres ] || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi

wait_for() { # name, check command
  for _ in $(seq 60); do eval "$2" >/dev/null 2>&1 && { echo "$1 is up"; return 0; }; sleep 1; done
  echo "$1 did not start" >&2; return 1
}

if ! curl -sf http://127.0.0.1:8086/ping >/dev/null; then
  nohup influxd -config /etc/influxdb/influxdb.conf >/tmp/influxd.log 2>&1 &
fi
wait_for InfluxDB 'curl -sf http://127.0.0.1:8086/ping'

if ! curl -sf http://127.0.0.1:8123/ping >/dev/null; then
  mkdir -p /var/log/clickhouse-server /var/lib/clickhouse
  chown -R clickhouse:clickhouse /var/log/clickhouse-server /var/lib/clickhouse
  nohup setpriv --reuid=clickhouse --regid=clickhouse --init-groups /usr/sbin/clickhouse-server \
    --config=/etc/clickhouse-server/config.xml >/tmp/clickhouse.log 2>&1 &
fi
wait_for ClickHouse 'curl -sf http://127.0.0.1:8123/ping'

if ! pg_isready -q -h 127.0.0.1 -p 5432; then
  pg_ctlcluster 15 main start || true
fi
wait_for PostgreSQL 'pg_isready -q -h 127.0.0.1 -p 5432'
su postgres -c "psql -q -c \"ALTER USER postgres PASSWORD 'postgres'\""
