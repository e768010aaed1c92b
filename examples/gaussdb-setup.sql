DROP TABLE IF EXISTS users, user_events;
CREATE TABLE users (id INT PRIMARY KEY, name TEXT);
INSERT INTO users VALUES (1, 'alice'), (2, 'bob');
CREATE TABLE user_events (id INT PRIMARY KEY, user_id INT, attrs JSONB);
