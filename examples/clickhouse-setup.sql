DROP TABLE IF EXISTS events;
CREATE TABLE events (id Int32, name String, uid UUID, scores Array(Int32), tags Array(String)) ENGINE = Memory;
