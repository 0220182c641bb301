-- Seed rows for the main database (pool "nanakodb"): what the apps need to
-- start, one administrator and one ordinary user. Load after db/nanako.sql.
--
-- Seeded logins (no realm; realm separator is '@'):
--   login id "admin"   password "adminpass1"  user_id admin,  group 1 (admin
--                      group), ADMIN privilege: admin console (from=ADMIN)
--   login id "user01"  password "userpass1"   user_id user01, group 100 (no
--                      group), no privileges: gateway/auth (from=GSB/ISB/WIN)
-- Both are fixed passwords (alias.IMAGE_FLAG '1'; pattern of 'F'+character
-- entries, e.g. "FaFdFmFiFnFpFaFsFsF1" for adminpass1), never expire
-- (VALID_TERM 2099-12-31) and need no change at first login (PW_CHANGE '0').
-- The auth server (021 ChallengeServer/ComServ.getHashSt) turns the pattern
-- into the one-time password: the 'F' characters in order, upper-cased when
-- the last challenge digit is even; the client sends that password or its
-- hash (client Util.getHash) back with the receipt.
-- New users made in the admin console get PASSWORD_TYPE '2', the default
-- password "changeme1" (password_info.DEFAULT_PASSWORD).
--
-- alias.IMAGE, history.OLD_PASSWORD and password_info.DEFAULT_*PASSWORD hold
-- ComServ.enCrypt output: DES/ECB/PKCS5Padding, upper-case hex. The values
-- below are encrypted with the 8-byte DES key "nanako01" (ASCII, hex
-- 6E616E616B6F3031). db/nanako-des.key is that key as the serialized
-- javax.crypto.spec.SecretKeySpec that CipherKey.getKeyFile reads: point
-- TMP_FILE in <nanako.param>nanakosvr.props at it.
--
-- No licence row: the licence stays unentered.

-- Fixed groups (admin.model.User: ADMIN_GROUP_ID 1, AUDIT_GROUP_ID 2,
-- NONE_GROUP_ID 100). All three have the empty realm, so logins without
-- "@realm" find them; they are the roots of the group tree.
INSERT INTO groupmaster (group_id, group_name, max_user, news_group, admin_news, old_admin_news, realm, policy_flag, parent_group_id, regist_date, update_date, update_id) VALUES
    (1,   '全社管理グループ', 0, 0, '0', '0', '', '0', NULL, now(), now(), 'setup'),
    (2,   '監査グループ',     0, 0, '0', '0', '', '0', NULL, now(), now(), 'setup'),
    (100, '未所属',           0, 0, '0', '0', '', '0', NULL, now(), now(), 'setup');

-- The "no news" entry the admin console also makes for every new group.
INSERT INTO news (news_group, group_id, news_title, news_comment1, news_comment2, news_comment3, news_comment4, news_comment5, news_comment6, regist_date) VALUES
    (0, 1,   'db.noNews', '', '', '', '', '', '', now()),
    (0, 2,   'db.noNews', '', '', '', '', '', '', now()),
    (0, 100, 'db.noNews', '', '', '', '', '', '', now());

-- Default password policy (GROUP_ID 0 serves groups 1, 2 and 100 and every
-- group that follows its parent). Ranges checked by model.PwpAuth.
INSERT INTO password_info (group_id, history_save_num, minimum_password, minimum_password_sm,
        char_check, mouse, fixpw_impossible, password_type, defpw_prohibition,
        default_password, default_image_password,
        fixpw_valid, fixpw_alarm, imagepw_valid_flag, imagepw_valid, imagepw_alarm,
        imagepw_valid_tran, pwpol_prohibition, minimum_fixpw_num, minimum_imagepw_num,
        repetition_flag, all_matrix_flag, same_position_flag, regist_date, update_date, update_id) VALUES
    (0, 3, 8, 8,
        '0', '0', '0', '2', '0',
        '097A2E15C893E4BD64E0EF459C93D208AB290352CDCD6230',                  -- changeme1
        'D9C35100BE569CD46EE4217BD320B8FBC97AB8B9504F80DCC16CBEB8AB4128E2',  -- P00P11P22P33P44P55P66P77
        90, 7, '0', 90, 7,
        '0', '0', 0, 0,
        '0', '0', '0', now(), now(), 'setup');

-- The single settings row. Realm separator '@', roaming separator '%';
-- session times in minutes (auth must exceed GSB and SLL).
INSERT INTO setup_info (set_lang, mode_panel, activex_con, keyprotect_download_lnk, keyprotect_download_method,
        failed_num, token_alarm_disp, last_login, date_lock_alarm_disp, date_lock_alarm_start,
        realm_separator, roaming_gsb, roaming_isb, roaming_separator, mail_from,
        gsb_session_time, sll_session_time, smxbridge_session_time, auth_session_time,
        attacklock_auto_cancell, attacklock_auto_cancell_unit, attacklock_auto_cancell_interval, attacklock_auto_cancell_pw_reset) VALUES
    ('1', '1', '1', '1', '1',
        3, '0', '0', '0', 7,
        '@', 1, 1, '%', 'nanako@localhost.localdomain',
        30, 30, 30, 31,
        '0', 'M', 5, '0');

-- Alert mail settings: 1 process, 2 log (alert over 80% of the log database), 3 cluster (NoticeEntry updates them).
INSERT INTO notice_info (notice_id, mail_address, mail_flag, mail_subject, mail_cycle, cycle_wday, cycle_day, cycle_time, alert_flag, alert_subject, alert_time, notice_note1, notice_note2) VALUES
    (1, '', '0', 'Process report', 1, 0, 1, '0', '0', 'Process alert', 0, NULL, NULL),
    (2, '', '0', 'Log report', 1, 0, 1, '0', '0', 'Log alert', 0, '80', '%'),
    (3, '', '0', 'Cluster report', 1, 0, 1, '0', '0', 'Cluster alert', 0, NULL, NULL);

-- Mail texts read by ID (SendMessage.getMessage): 1 new user, 2 password
-- reset, 3 attack lock alert (AUTHORITY_FLAG '1' = admin side), 4 password
-- analysis (AUTHORITY_FLAG '2' = audit side). SEND_FLAG '0': nothing is
-- mailed until a mail is switched on in the admin console.
INSERT INTO send_message (id, name, explanation, send_flag, subject, content, login_id_flag, password_flag, to_user, append_mail, authority_flag) VALUES
    (1, 'user_regist',    'Mail to a newly registered user',        '0', 'Your account',          'Your account has been registered.', '1', '1', '1', '', '1'),
    (2, 'password_reset', 'Mail after a password reset',             '0', 'Your password',         'Your password has been reset.',     '1', '1', '1', '', '1'),
    (3, 'attack_lock',    'Mail when an account is locked by attack', '0', 'Account locked',        'An account was locked after repeated failed logins.', '1', '0', '1', '', '1'),
    (4, 'pw_analyze',     'Mail after password analysis',            '0', 'Change your password',  'Please change your password.',      '1', '0', '1', '', '2');

INSERT INTO accounting_mail (send_flag, subject, append_mail, err_flag) VALUES ('0', '', '', '0');

-- Automatic log archive: '0' access log, '1' operation log (model.AutoLogArchive ranges).
INSERT INTO log_archive (archive_log, archive_flag, archive_cycle, cycle_wday, cycle_day, cycle_time, period_month, period_year) VALUES
    ('0', '0', 1, 0, 1, 0, 0, 1),
    ('1', '0', 1, 0, 1, 0, 0, 1);

-- Windows offline authentication (model.WindowsInfo ranges).
INSERT INTO windows_info (offline_enable, offline_resources_limi, offline_resources_num, offline_attack, offline_attack_count) VALUES
    ('0', '7', '10', '0', '3');

-- The built-in panel design 0, applied.
INSERT INTO panel_customize (design_id, design_name, apply_flag, regist_date, update_date, update_id) VALUES
    (0, 'default', '1', now(), now(), 'setup');

-- Gateway protection levels 0..5 (usermaster.GSB_LEVEL, access_ctl.LEVEL_ID; AccessLevelEntry names all six).
INSERT INTO access_level (level_id, level_name, level_flag) VALUES
    (0, 'Level 0', '1'), (1, 'Level 1', '1'), (2, 'Level 2', '1'), (3, 'Level 3', '1'), (4, 'Level 4', '1'), (5, 'Level 5', '1');

-- ISB service groups 1..5 (usermaster.ISB_GROUP must lie in 1..count).
INSERT INTO service_group (scl_group, scl_name, invalid_flag, internet_flag) VALUES
    (1, 'ISB group 1', '0', '0'), (2, 'ISB group 2', '0', '0'), (3, 'ISB group 3', '0', '0'),
    (4, 'ISB group 4', '0', '0'), (5, 'ISB group 5', '0', '0');

-- SAML service provider kinds: only 1 (Salesforce) has a response builder.
INSERT INTO sp_kind (sp_kind, sp_kind_name) VALUES (1, 'Salesforce');

-- SSL-VPN device classes of 041 securitybox/sll/vpn. DISCRIMINATE must match
-- jp.co.caldabex.nanako.common.SO_sllConfirm_<DISCRIMINATE> (hence
-- "Swanstor_1" for the SwanStor_1_* classes) and names the device's sll
-- properties. The auth server takes VPN_ID 5 for Safeborder.
INSERT INTO vpn_list (vpn_id, discriminate, vpn_name, default_client_info, explanation) VALUES
    (1,  'Neoteris_3_2_S',   'Neoteris 3.2 (S)',         'sll.form.action.base=', 'Juniper/Neoteris IVE 3.2, authentication server selection'),
    (2,  'Neoteris_3_2_L',   'Neoteris 3.2 (L)',         'sll.form.action.base=', 'Juniper/Neoteris IVE 3.2, group selection'),
    (3,  'Neoteris_4_0',     'Neoteris 4.0',             'sll.form.action.base=', 'Juniper/Neoteris IVE 4.0, realm selection'),
    (4,  'Firepass_4',       'F5 FirePass 4',            'sll.form.action.base=', 'F5 FirePass 4'),
    (5,  'Safeborder_3',     'Safeborder 3',             'sll.form.action.base=', 'Safeborder 3'),
    (6,  'Aventail_8_0_1',   'Aventail 8.0.1',           'sll.form.action.base=', 'Aventail 8.0.1'),
    (7,  'A_GATE_NSP',       'A-GATE NSP',               'sll.form.action.base=', 'A-GATE NSP'),
    (8,  'Agate_3_0',        'A-GATE 3.0',               'sll.form.action.base=', 'A-GATE 3.0'),
    (9,  'ArraySP_7_0_2',    'Array SP 7.0.2',           'sll.form.action.base=', 'Array Networks SP 7.0.2'),
    (10, 'CiscoASA_5500',    'Cisco ASA 5500',           'sll.form.action.base=', 'Cisco ASA 5500'),
    (11, 'IpCom_S1200',      'IPCOM S1200',              'sll.form.action.base=', 'Fujitsu IPCOM S1200'),
    (12, 'Nsas_1_1_0',       'NSAS 1.1.0',               'sll.form.action.base=', 'NSAS 1.1.0'),
    (13, 'OmniSwitch_5_1_5', 'OmniSwitch 5.1.5',         'sll.form.action.base=', 'Alcatel OmniSwitch 5.1.5'),
    (14, 'Swanstor_1',       'SwanStor 1',               'sll.form.action.base=', 'SwanStor 1'),
    (15, 'Universal',        'Universal',                'sll.form.action.base=', 'Any form-based login page');

-- Seeded users. KIND 1 = managed from the admin side.
INSERT INTO usermaster (user_id, group_id, kind, name, mail, post, belong, gsb_level, isb_group,
        admin, sub_admin, file_exchange, group_manager, attack_lock, date_lock, template, show_info, show_log, audit, sub_audit,
        regist_date, update_date, update_id) VALUES
    ('admin',  1,   1, 'Administrator', 'admin@localhost.localdomain', '', '', 1, 1,
        '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', now(), now(), 'setup'),
    ('user01', 100, 1, 'User 01',       'user01@localhost.localdomain', '', '', 1, 1,
        '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', now(), now(), 'setup');

INSERT INTO user_info (user_id, group_id, birthday, blood, employee_num, ext_num, ruby, other1, other2, other3, other4) VALUES
    ('admin',  1,   '', '', '', '', '', '', '', '', ''),
    ('user01', 100, '', '', '', '', '', '', '', '', '');

-- Attack lock after 5 failed logins (ATTACK_FLAG '1'), no other locks.
INSERT INTO lock_info (user_id, group_id, attack_flag, attack_num, alert, access_flag, access_num, confirmation_times,
        regist_date, update_date, update_id) VALUES
    ('admin',  1,   '1', 5, '0', '0', 0, 0, now(), now(), 'setup'),
    ('user01', 100, '1', 5, '0', '0', 0, 0, now(), now(), 'setup');

-- METHOD 4 is model.Alias's default authentication method.
INSERT INTO alias (login_id, user_id, group_id, last_login_date, method, image, setup_date, valid_term,
        attack_count, image_flag, pw_change, regist_date, update_date, update_id) VALUES
    ('admin',  'admin',  1,   '1970-01-01 00:00:00', 4,
        '2F2C083911054CB82D9C5FA4C1C0721D75E3E6F297DC04A4',   -- adminpass1
        now(), '2099-12-31 23:59:59.999', 0, '1', '0', now(), now(), 'setup'),
    ('user01', 'user01', 100, '1970-01-01 00:00:00', 4,
        '3CAF13C8E8081CCD8225C3710BE52D8BAB290352CDCD6230',   -- userpass1
        now(), '2099-12-31 23:59:59.999', 0, '1', '0', now(), now(), 'setup');

-- Screen items of the admin console (DisplayPrivilege): a '1' shows the
-- item to users holding that privilege. Without a licence DisplayPrivilege
-- reads FILE_EXCHANGE/ATTACK_LOCK as the admin bit, TEMPLATE as sub-admin
-- and SHOW_LOG as audit, so those columns repeat ADMIN, SUB_ADMIN and
-- AUDIT/SUB_AUDIT (users never hold FILE_EXCHANGE, TEMPLATE or SHOW_LOG:
-- the admin console always stores them '0').
INSERT INTO display_privilege (item, admin, sub_admin, file_exchange, group_manager, attack_lock, date_lock, template, show_info, show_log, audit, sub_audit) VALUES
    ('accounting_mail_btn', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.audit', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('admin_menu.backup', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.cluster', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.easysetup', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.group', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('admin_menu.gsb', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.isb', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.license', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.log_archive', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('admin_menu.news', '1', '1', '1', '1', '0', '0', '1', '1', '0', '0', '0'),
    ('admin_menu.operate', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.operate_log', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('admin_menu.panelcustomize', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.password', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.radius_client', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.setup', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_menu.user', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('admin_menu.vgroup', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('admin_menu.win', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('admin_top.license', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('attack_lock_auto_cancell_btn', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('log.archive_btn', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('log.cluster', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('log.export_btn', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('log.operation_btn', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('password_policy_analyzer_btn', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('password_policy_fixpwinfo_btn', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('password_policy_impossible_btn', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('password_policy_info_btn', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_input.access_group_im', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_input.access_path_edit', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_input.meta_data_view', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_input.name_edit', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_input.status_view', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_input.summary_edit', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_list.delete_col', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_list.enable_col', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_list.id_mapping_btn', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_list.insert_btn', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('sp_list.update_col', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('user_info.delete_btn', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_info.update_btn', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_input.attack_lock', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_input.date_lock', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_input.file_exchange', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_input.group', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_input.group_manager', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_input.show_info', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_input.show_log', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_input.sub_admin', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_input.sub_audit', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '0'),
    ('user_input.template', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_input.vgroup', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.alias_btn', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.domain_clear_btn', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.export_btn', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.format_btn', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.group', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.group_column', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.group_manager', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.import_btn', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.import_item', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.lock_btn', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_list.plural_btn', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.sso_btn', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.sub_admin', '1', '1', '1', '0', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.sub_audit', '1', '0', '1', '0', '0', '0', '0', '0', '1', '1', '0'),
    ('user_list.template_btn', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_list.user_insert_btn', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0'),
    ('user_lock.access', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_lock.attack', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_lock.date_lock', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_lock.forced', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_lock.invalid', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_lock.time_lock', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_lock.wday_lock', '1', '1', '1', '1', '1', '1', '1', '0', '0', '0', '0'),
    ('user_plural_input.group', '1', '1', '1', '1', '0', '0', '1', '0', '0', '0', '0');

-- Handler rights (HandlerPrivilege): one row per handler name that the
-- admin console's handlers (super("<Name>")), the Cmd* command-line tools
-- (isPrivilege("<Name>")) and the admin API (UserCtl, GroupCtl,
-- AccessLogCtl) pass in. Every handler is open to ADMIN; user and group
-- handlers also to SUB_ADMIN and GROUP_MANAGER, lock handlers to
-- ATTACK_LOCK/DATE_LOCK, news to SHOW_INFO, log handlers to AUDIT,
-- SUB_AUDIT and SHOW_LOG.
INSERT INTO handler_privilege (handler_name, admin, sub_admin, file_exchange, group_manager, attack_lock, date_lock, template, show_info, show_log, audit, sub_audit) VALUES
    ('AccessCtlDelete', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('AccessCtlEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('AccessCtlInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('AccessCtlList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('AccessLevelEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('AccessLevelInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('AccessLogCtl', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('AccessLogSearchExecute', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('AccessLogSearchInput', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('AccountingMailEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('AccountingMailInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ArchiveRotateEntry', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('ArchiveRotateInput', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('AttackLockCancel', '1', '1', '0', '1', '1', '1', '0', '0', '0', '0', '0'),
    ('AttackLockCancelAll', '1', '1', '0', '1', '1', '1', '0', '0', '0', '0', '0'),
    ('AutoLogArchiveEntry', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('AutoLogArchiveInput', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('BackupDownload', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('BackupList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('BackupTop', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('CapacityCheck', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ClusterNoticeEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ClusterNoticeInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ClusterStatus', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdAccessLogSearchExecute', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('CmdAttackLockCancel', '1', '1', '0', '1', '1', '1', '0', '0', '0', '0', '0'),
    ('CmdGroupDelete', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdGroupEntry', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdGroupImport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdGroupList', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdUserDelete', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdUserExport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdUserImport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdUserImportUpdate', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdUserList', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('CmdWinAccount', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('FixpwInfo', '1', '0', '0', '0', '0', '0', '0', '0', '0', '1', '1'),
    ('GroupCtl', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('GroupDelete', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('GroupEntry', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('GroupInformation', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('GroupInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('GroupList', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('GroupSearchExecute', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('GroupSearchInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('IsbInfoEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('IsbInfoInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('LicenseEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('LicenseInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('LogArchive', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('LogExportExecute', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('LogGraphExecute', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('LogGraphInput', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('MirroringExecute', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('MirroringInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('NewsDelete', '1', '1', '0', '1', '0', '0', '0', '1', '0', '0', '0'),
    ('NewsInput', '1', '1', '0', '1', '0', '0', '0', '1', '0', '0', '0'),
    ('NewsList', '1', '1', '0', '1', '0', '0', '0', '1', '0', '0', '0'),
    ('NoticeEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('NoticeInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('OperationLogSearchExecute', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('OperationLogSearchInput', '1', '0', '0', '0', '0', '0', '0', '0', '1', '1', '1'),
    ('PanelCustmizeInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PanelCustomizeDelete', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PanelCustomizeEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PanelCustomizeList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PanelCustomizeDecide', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PanelCustomizePreview', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordAnalyzeExecute', '1', '0', '0', '0', '0', '0', '0', '0', '0', '1', '1'),
    ('PasswordAnalyzeInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '1', '1'),
    ('PasswordAnalyzeList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '1', '1'),
    ('PasswordImpossibleAllUpdate', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordImpossibleCheck', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordImpossibleDelete', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordImpossibleDetails', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordImpossibleEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordImpossibleInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordImpossibleList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordPolicyImageCheck', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordPolicyImageDetails', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordPolicyImageEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordPolicyImageInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordPolicyInfoEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('PasswordPolicyInfoInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ProcessChange', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ProcessList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ProcessSurveilEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ProcessSurveilInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RadiusAttributeEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RadiusAttributeInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RadiusAttributeList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RadiusClientInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RadiusClientInputEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RadiusClientInputProperty', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RadiusClientInputPropertyEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RadiusClientList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RoamingExecute', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('RoamingInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SendMessageEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SendMessageInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceControlDelete', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceControlEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceControlInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceControlList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceGroupEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceGroupInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceGroupList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceInfoDelete', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceInfoEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceInfoInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('ServiceInfoList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SetupInfoEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SetupInfoInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedDelete', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedEntry', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedExport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedImport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedImportErrorExport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedImportReport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedImportTop', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedImportUpdate', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedImportUpdateReport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpFedSearchInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('SpInfoCtlDelete', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SpInfoCtlEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SpInfoCtlInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SpInfoCtlList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SsoControlHandler', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('SsoUser', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('UserAliasDelete', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserAliasEntry', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserAliasInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserAliasList', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserAliasPasswordReset', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserCtl', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserDelete', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserEntry', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserExport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserFormat', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('UserImport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserImportErrorExport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserImportReport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserImportTop', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserImportUpdate', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserImportUpdateReport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserInformation', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserList', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserLockInfo', '1', '1', '0', '1', '1', '1', '0', '0', '0', '0', '0'),
    ('UserLockUpdate', '1', '1', '0', '1', '1', '1', '0', '0', '0', '0', '0'),
    ('UserPluralEntry', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserPluralInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserPluralReport', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserSearchExecute', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserSearchInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserTemplateEntry', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('UserTemplateInput', '1', '1', '0', '1', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupDelete', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupEntry', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupInformation', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupInput', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupMemberExport', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupMemberImport', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupMemberManagement', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupMemberManagementList', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupSearchExecute', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('VgroupSearchInput', '1', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('WinAttestationEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('WinAttestationInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('WinDomainInfoEntry', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('WinDomainInfoInput', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('WinDownload', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'),
    ('WinDownloadList', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0');

-- Without a licence HandlerPrivilege reads the handler columns as DisplayPrivilege
-- does (FILE_EXCHANGE/ATTACK_LOCK as the admin bit, TEMPLATE as sub-admin, SHOW_LOG
-- as audit): repeat ADMIN and SUB_ADMIN there, as the display_privilege rows do.
UPDATE handler_privilege SET file_exchange = admin, template = sub_admin;
