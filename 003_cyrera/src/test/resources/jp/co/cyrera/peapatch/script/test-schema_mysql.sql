CREATE TABLE space (id bigint PRIMARY KEY, name varchar(50));
CREATE TABLE attachment (id bigint PRIMARY KEY, size bigint, content longblob, updated datetime);
CREATE TABLE page_attachment (id bigint PRIMARY KEY, size bigint, content longblob, updated datetime);
CREATE TABLE temporary_attachment (id bigint PRIMARY KEY, size bigint, content longblob, updated datetime);
CREATE TABLE job_blob_parameter (id bigint PRIMARY KEY, data longblob, updated datetime);
CREATE TABLE issue_post_mail_source (id int PRIMARY KEY, mail_source longblob, created datetime);
BEGIN;
INSERT INTO space VALUES (99, 'master data: not migrated');
COMMIT;
