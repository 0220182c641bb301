-- Log database (pools "logdb1", "logdb2" and "locallog"): the access and
-- operation logs that LogManager, CommonAccessor, LogSearch, Graph and
-- Archive write and read. Load into an empty database as its owner:
--   psql -v ON_ERROR_STOP=1 -h localhost -U nanako -d nanakolog -f db/log.sql
-- GROUP_ID is the user's group (0 when unknown); ARCHIVE_FLAG '1' marks
-- rows already written to an archive.

CREATE TABLE access_log (
    time_stamp    timestamp,
    info_origin   text,          -- AUTH, WIN, GSB, ISB, ADMIN
    login_id      text,
    group_id      integer,
    ip_address    text,
    action        text,          -- e.g. AA0101
    status        text,          -- e.g. AS0101, AE0308
    other         text,
    archive_flag  char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE operation_log (
    time_stamp    timestamp,
    info_origin   text,
    login_id      text,
    group_id      integer,
    ip_address    text,
    action        text,
    status        text,
    other         text,
    archive_flag  char(1) NOT NULL DEFAULT '0'
);
