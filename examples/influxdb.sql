SET 'table.dml-sync' = 'true';
-- The database must exist: curl -XPOST 127.0.0.1:8086/query --data-urlencode 'q=CREATE DATABASE example'
CREATE TABLE cpu (
  measurement STRING,
  ts BIGINT,
  tag_host STRING,
  field_usage DOUBLE,
  field_note STRING
) WITH (
  'connector' = 'influxdb',
  'url' = 'http://127.0.0.1:8086',
  'username' = 'flink',
  'password' = 'flink',
  'database' = 'example',
  'batchSize' = '100',
  'flushDuration' = '1',
  'sink.parallelism' = '1'
);
INSERT INTO cpu VALUES ('cpu', 1700000000000, 'host-a', 0.42, 'idle'), ('cpu', 1700000001000, 'host-b', 0.97, 'busy');
