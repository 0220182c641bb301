-- Directory-sync database (pool "dirdb"): users found in a directory
-- (CANDIDATE_SPOOL), users taken over from it (REGISTERED_SPOOL) and
-- entries excluded from it (EXCEPTION_LIST); DirectorySearch, Directory,
-- DirectoryDecision and DirectoryAllDelete. Load into an empty database:
--   psql -v ON_ERROR_STOP=1 -h localhost -U nanako -d nanakodir -f db/dirdb.sql
-- REG_OPTION: '0' none, '1' register, '2' exclude, '9' discard.

CREATE TABLE candidate_spool (
    config_name   text,
    dn            text,
    user_id       text,
    name          text,
    mail          text,
    post          text,
    belong        text,
    post_cd       text,
    birthday      text,
    blood         text,
    login_id      text,
    reg_user_id   text,
    reg_login_id  text,
    reg_option    text
);

CREATE TABLE registered_spool (
    config_name   text,
    dn            text,
    user_id       text,
    name          text,
    mail          text,
    post          text,
    belong        text,
    post_cd       text,
    birthday      text,
    blood         text,
    login_id      text,
    reg_user_id   text,
    reg_login_id  text
);

CREATE TABLE exception_list (
    list_name     text,
    config_name   text,
    dn            text,
    limit_date    text
);
