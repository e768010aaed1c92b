-- First: PGPASSWORD=postgres psql -h 127.0.0.1 -U postgres -f examples/gaussdb-setup.sql
SET 'table.dml-sync' = 'true';
SET 'sql-client.execution.result-mode' = 'tableau';
CREATE TABLE users (id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED) WITH (
  'connector' = 'gaussdb',
  'url' = 'jdbc:postgresql://127.0.0.1:5432/postgres',
  'table-name' = 'users',
  'username' = 'postgres',
  'password' = 'postgres'
);
SELECT * FROM users;
CREATE TABLE clicks (user_id INT, page STRING, proc AS PROCTIME()) WITH (
  'connector' = 'datagen',
  'number-of-rows' = '4',
  'fields.user_id.min' = '1',
  'fields.user_id.max' = '2',
  'fields.page.length' = '5'
);
SELECT c.user_id, u.name, c.page FROM clicks AS c JOIN users FOR SYSTEM_TIME AS OF c.proc AS u ON c.user_id = u.id;
-- stringtype=unspecified lets the server read the JSON text into the JSONB column.
CREATE TABLE user_events (id INT, user_id INT, attrs MAP<STRING, STRING>, PRIMARY KEY (id) NOT ENFORCED) WITH (
  'connector' = 'gaussdb',
  'url' = 'jdbc:postgresql://127.0.0.1:5432/postgres?stringtype=unspecified',
  'table-name' = 'user_events',
  'username' = 'postgres',
  'password' = 'postgres',
  'write.mode' = 'upsert',
  'write.json-map-fields' = 'attrs'
);
INSERT INTO user_events VALUES (1, 1, MAP['page', 'home', 'user', 'anna']), (2, 2, MAP['page', 'cart']);
INSERT INTO user_events VALUES (2, 2, MAP['page', 'checkout']);
