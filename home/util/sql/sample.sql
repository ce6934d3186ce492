-- Sample table for the DB watcher w1 of the collection "sample"
-- (home/setting/sample/dbwatcher/w1.xml, data source "pg" in home/setting/dataSourceSettingList.xml).
-- PostgreSQL: psql -h localhost -U m2 -d m2sample -f home/util/sql/sample.sql
--
-- sample_doc holds the documents; sample_log names the ids changed since the last incremental
-- collection (the trigger fills it, incremental and field-update collection empty it, manual
-- collection puts the given ids there). An id in sample_log whose row is gone is collected as a
-- deleted document.

DROP TABLE IF EXISTS sample_log;
DROP TABLE IF EXISTS sample_doc;

CREATE TABLE sample_doc (
	id       VARCHAR(20) PRIMARY KEY,
	title    VARCHAR(200),
	category VARCHAR(10),
	body     TEXT,
	price    INTEGER,
	views    BIGINT,
	regdate  TIMESTAMP,
	tags     VARCHAR(60)
);

CREATE TABLE sample_log (
	id VARCHAR(20)
);

CREATE OR REPLACE FUNCTION sample_doc_changed() RETURNS trigger AS $$
BEGIN
	IF TG_OP = 'DELETE' THEN
		INSERT INTO sample_log (id) VALUES (OLD.id);
		RETURN OLD;
	END IF;
	INSERT INTO sample_log (id) VALUES (NEW.id);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER sample_doc_log AFTER INSERT OR UPDATE OR DELETE ON sample_doc
	FOR EACH ROW EXECUTE FUNCTION sample_doc_changed();

INSERT INTO sample_doc VALUES
	('doc1', 'Search engine basics', 'BOOK', '<p>How an <b>inverted index</b> finds documents.</p>', 12000, 150, '2023-01-10 09:00:00', 'search,index'),
	('doc2', 'Cooking with rice', 'FOOD', '<div>Rice, water and <i>patience</i>.</div>', 8000, 42, '2023-02-14 12:30:00', 'rice,cooking'),
	('doc3', 'Travel in Korea', 'TRAVEL', '<h1>Seoul</h1><p>Palaces and markets.</p>', 25000, 980, '2023-03-01 18:45:00', 'korea,seoul'),
	('doc4', 'Gardening', NULL, '<p>Seeds <b>and</b> <b>soil</b></p>', NULL, NULL, NULL, NULL),
	('doc5', 'Old news', 'NEWS', 'Plain text without tags.', 100, 1, '2022-12-31 23:59:59', 'news');

-- the initial rows are collected by the full collection, not as changes
DELETE FROM sample_log;
