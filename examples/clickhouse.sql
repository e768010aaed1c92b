-- First: clickhouse-client --multiquery < examples/clickhouse-setup.sql
SET 'table.dml-sync' = 'true';
SET 'sql-client.execution.result-mode' = 'tableau';
CREATE TABLE events (id INT, name STRING, uid STRING, scores ARRAY<INT>, tags ARRAY<STRING>) WITH (
  'connector' = 'clickhouse',
  'url' = 'jdbc:clickhouse://127.0.0.1:8123/default?compress=false',
  'table-name' = 'events'
);
INSERT INTO events VALUES
  (1, 'login', '0b7c1a52-3f4e-4d2a-9a61-5f0c2d9e8b11', ARRAY[10, 20], ARRAY['web', 'eu']),
  (2, 'logout', '7d2e9f04-1c3b-4e5a-8f6d-2a9b0c1d3e44', ARRAY[30], ARRAY['app']);
SELECT * FROM events;
