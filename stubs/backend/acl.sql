-- Gateway ACL rows for the backend stand-in (stubs/backend/Backend.java on localhost:9090):
-- what the admin console's access-control and SSO screens would write. Load into the main
-- database ("nanakodb") before starting the gateway, or call ReflectAPI?METHOD=getACL after:
--     psql -h localhost -U nanako nanako -f stubs/backend/acl.sql
-- Fixed numbers 901.. keep them apart from rows the admin console numbers from its sequences;
-- loading again replaces them.
--   /app/   -> http://localhost:9090/app/        level 1 (any logged-in user of level >= 1)
--              SSO 901 Basic     on app/basic/ (the Authorization a user once sent is replayed)
--              SSO 902 form POST: login page form/login, action page form/auth (the form body a
--              user once posted is replayed when the login page is opened again)
--   /free/  -> http://localhost:9090/app/free/   level 0, no groups: free contents, no login
--   /grp/   -> http://127.0.0.1:9090/app/        level 1, only group 2 (audit group): user01
--              (group 100) is logged in but refused (another host name: a real path maps back
--              to one virtual path only)
DELETE FROM sso_info    WHERE sso_ctl_no IN (901, 902);
DELETE FROM sso_ctl     WHERE sso_ctl_no IN (901, 902);
DELETE FROM grp_permit  WHERE acl_no IN (901, 902, 903);
DELETE FROM vgrp_permit WHERE acl_no IN (901, 902, 903);
DELETE FROM access_ctl  WHERE acl_no IN (901, 902, 903);

INSERT INTO access_ctl (acl_no, acl_name, virtual_path, real_path, level_id, invalid_flag, regist_date, update_date, update_id, delete_flag) VALUES
    (901, 'backend', '/app/',  'http://localhost:9090/app/',      1, '0', now(), now(), 'setup', '0'),
    (902, 'free',    '/free/', 'http://localhost:9090/app/free/', 0, '0', now(), now(), 'setup', '0'),
    (903, 'group',   '/grp/',  'http://127.0.0.1:9090/app/',      1, '0', now(), now(), 'setup', '0');

INSERT INTO grp_permit (acl_no, group_id) VALUES (903, 2);

-- SSO_AUTH: 1 Basic, 2 form GET, 3 form POST (gsb.sso.AuthType). SSO_LOGIN and ACTION_PAGE are
-- relative to the ACL's virtual path; POST_ENTITY: the fixed start of the posted body (none).
INSERT INTO sso_ctl (sso_ctl_no, acl_no, sso_name, sso_auth, sso_login, action_page, post_entity, invalid_flag, regist_date, update_date, update_id, delete_flag) VALUES
    (901, 901, 'basic', 1, 'basic/',     'basic/',    '', '0', now(), now(), 'setup', '0'),
    (902, 901, 'form',  3, 'form/login', 'form/auth', '', '0', now(), now(), 'setup', '0');

-- A gateway user of its own, "gsb01" (password "userpass1", group 100, gateway level 1): a copy of
-- the seeded user01, so runs and tests of the gateway do not meet user01's attack-lock count or
-- pattern changes made by other runs. The pattern change of a run changes this user only.
DELETE FROM history   WHERE login_id = 'gsb01';
DELETE FROM alias     WHERE user_id = 'gsb01';
DELETE FROM lock_info WHERE user_id = 'gsb01';
DELETE FROM user_info WHERE user_id = 'gsb01';
DELETE FROM usermaster WHERE user_id = 'gsb01';
INSERT INTO usermaster (user_id, group_id, kind, name, mail, post, belong, gsb_level, isb_group,
        admin, sub_admin, file_exchange, group_manager, attack_lock, date_lock, template, show_info, show_log, audit, sub_audit,
        regist_date, update_date, update_id) VALUES
    ('gsb01', 100, 1, 'Gateway user', 'gsb01@localhost.localdomain', '', '', 1, 1,
        '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', now(), now(), 'setup');
INSERT INTO user_info (user_id, group_id, birthday, blood, employee_num, ext_num, ruby, other1, other2, other3, other4) VALUES
    ('gsb01', 100, '', '', '', '', '', '', '', '', '');
INSERT INTO lock_info (user_id, group_id, attack_flag, attack_num, alert, access_flag, access_num, confirmation_times,
        regist_date, update_date, update_id) VALUES
    ('gsb01', 100, '1', 5, '0', '0', 0, 0, now(), now(), 'setup');
INSERT INTO alias (login_id, user_id, group_id, last_login_date, method, image, setup_date, valid_term,
        attack_count, image_flag, pw_change, regist_date, update_date, update_id) VALUES
    ('gsb01', 'gsb01', 100, '1970-01-01 00:00:00', 4,
        '3CAF13C8E8081CCD8225C3710BE52D8BAB290352CDCD6230',   -- userpass1 (see db/seed.sql)
        now(), '2099-12-31 23:59:59.999', 0, '1', '0', now(), now(), 'setup');
