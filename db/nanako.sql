-- Main database (pool "nanakodb"): the tables, sequences and columns that the
-- code's SQL reads and writes. Load into an empty database as its owner:
--   psql -v ON_ERROR_STOP=1 -h localhost -U nanako -d nanako -f db/nanako.sql
--
-- Conventions taken from the code:
--  * Flags are char(1) '0'/'1', compared as strings and never NULL.
--  * Group ids are int: 1 = admin group, 2 = audit group, 100 = no group,
--    101.. = groups made in the admin console (sequence group_id).
--    Per-user rows (usermaster, alias, ...) keep GROUP_ID nullable: the code
--    reads them with coalesce(GROUP_ID,..) / "GROUP_ID ISNULL".
--  * The code binds almost everything with setString, also into int, date
--    and time columns; the JDBC URLs therefore carry stringtype=unspecified
--    (see db/nanako-pools.properties).
--  * Utilities.SQLEscape doubles backslashes, as for PostgreSQL before 9.1;
--    db/start.sh sets standard_conforming_strings = off on the databases.
--  * No primary keys or indexes: the code checks uniqueness itself.

-- Some statements compare char(1) flags with bare numbers
-- ("DELETE_FLAG != 1", "ADMIN != 1", in admin handlers and ape). PostgreSQL
-- has no character = integer operator; these two make them work.
CREATE FUNCTION nanako_bpchar_eq_int(character, integer) RETURNS boolean
    LANGUAGE sql IMMUTABLE AS 'SELECT $1::text = $2::text';
CREATE FUNCTION nanako_bpchar_ne_int(character, integer) RETURNS boolean
    LANGUAGE sql IMMUTABLE AS 'SELECT $1::text <> $2::text';
CREATE OPERATOR = (LEFTARG = character, RIGHTARG = integer,
    FUNCTION = nanako_bpchar_eq_int, NEGATOR = <>);
CREATE OPERATOR <> (LEFTARG = character, RIGHTARG = integer,
    FUNCTION = nanako_bpchar_ne_int, NEGATOR = =);

-- Sequences the code calls nextval/currval on.
CREATE SEQUENCE group_id START 101;           -- groupmaster.GROUP_ID
CREATE SEQUENCE vgroup_id;                    -- vgroup.VGROUP_ID
CREATE SEQUENCE acl_no;                       -- access_ctl.ACL_NO
CREATE SEQUENCE sso_ctl_no;                   -- sso_ctl.SSO_CTL_NO
CREATE SEQUENCE service_no;                   -- service_info.SERVICE_NO
CREATE SEQUENCE radius_client_id;             -- radius_client.CLIENT_ID
CREATE SEQUENCE radius_attribute_id;          -- radius_attribute.ATTRIBUTE_ID
CREATE SEQUENCE sp_id;                        -- sp_info.SP_ID
CREATE SEQUENCE sp_federation_no;             -- sp_federation.SP_FEDERATION_NO
CREATE SEQUENCE design_id;                    -- panel_customize.DESIGN_ID (0 is the built-in design)
CREATE SEQUENCE receiptseq;                   -- CTranTbl.ReceiptNum (auth server)

------------------------------------------------------------------------
-- Users
------------------------------------------------------------------------

CREATE TABLE usermaster (
    user_id          text NOT NULL,
    group_id         integer,
    kind             integer DEFAULT 1,   -- 1 admin side, 2 audit side
    name             text,
    mail             text,
    post             text,
    belong           text,
    gsb_level        integer DEFAULT 1,
    isb_group        integer DEFAULT 1,
    admin            char(1) NOT NULL DEFAULT '0',
    sub_admin        char(1) NOT NULL DEFAULT '0',
    file_exchange    char(1) NOT NULL DEFAULT '0',
    group_manager    char(1) NOT NULL DEFAULT '0',
    attack_lock      char(1) NOT NULL DEFAULT '0',
    date_lock        char(1) NOT NULL DEFAULT '0',
    template         char(1) NOT NULL DEFAULT '0',
    show_info        char(1) NOT NULL DEFAULT '0',
    show_log         char(1) NOT NULL DEFAULT '0',
    audit            char(1) NOT NULL DEFAULT '0',
    sub_audit        char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

-- One row per login id of a user. IMAGE holds the password pattern
-- ('F'+character for a fixed password character, 'P'+two digits for a
-- matrix position), DES-encrypted and hex-encoded by ComServ.enCrypt.
-- IMAGE_FLAG '1' = fixed password, '0' = image (matrix) password.
-- PW_CHANGE '0' none, '1' first login, '2' reset, '3' prohibited image,
-- '4' policy change, '9' analysis: the auth server forces a change.
CREATE TABLE alias (
    login_id         text NOT NULL,
    user_id          text NOT NULL,
    group_id         integer,
    last_login_date  timestamp,
    method           integer,
    image            text,
    setup_date       timestamp,
    valid_term       timestamp,
    attack_count     integer DEFAULT 0,
    image_flag       char(1) NOT NULL DEFAULT '0',
    pw_change        char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE lock_info (
    user_id            text NOT NULL,
    group_id           integer,
    forced             char(1) NOT NULL DEFAULT '0',
    time_lock_start    time,
    time_lock_end      time,
    date_lock_start    date,
    date_lock_end      date,
    wday_lock_sun      char(1) NOT NULL DEFAULT '0',
    wday_lock_mon      char(1) NOT NULL DEFAULT '0',
    wday_lock_tue      char(1) NOT NULL DEFAULT '0',
    wday_lock_wed      char(1) NOT NULL DEFAULT '0',
    wday_lock_thu      char(1) NOT NULL DEFAULT '0',
    wday_lock_fri      char(1) NOT NULL DEFAULT '0',
    wday_lock_sat      char(1) NOT NULL DEFAULT '0',
    attack_flag        char(1) NOT NULL DEFAULT '0',
    attack_num         integer,
    attack_lock        char(1) NOT NULL DEFAULT '0',
    alert              char(1) NOT NULL DEFAULT '0',
    access_flag        char(1) NOT NULL DEFAULT '0',
    access_num         integer,
    confirmation_times integer DEFAULT 0,
    invalid_flag       char(1) NOT NULL DEFAULT '0',
    regist_date        timestamp,
    update_date        timestamp,
    update_id          text,
    delete_flag        char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE user_info (
    user_id          text NOT NULL,
    group_id         integer,
    birthday         text,
    blood            text,
    employee_num     text,
    input_date       date,
    ext_num          text,
    ruby             text,
    other1           text,
    other2           text,
    other3           text,
    other4           text,
    information      text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

-- Default settings of a user (or of a group when USER_ID names it).
CREATE TABLE template (
    user_id               text NOT NULL,
    group_id              integer,
    post                  text,
    belong                text,
    gsb_level             integer,
    isb_group             integer,
    admin                 char(1) NOT NULL DEFAULT '0',
    sub_admin             char(1) NOT NULL DEFAULT '0',
    file_exchange         char(1) NOT NULL DEFAULT '0',
    group_manager         char(1) NOT NULL DEFAULT '0',
    attack_lock_privilege char(1) NOT NULL DEFAULT '0',
    date_lock             char(1) NOT NULL DEFAULT '0',
    template              char(1) NOT NULL DEFAULT '0',
    show_info             char(1) NOT NULL DEFAULT '0',
    show_log              char(1) NOT NULL DEFAULT '0',
    audit                 char(1) NOT NULL DEFAULT '0',
    sub_audit             char(1) NOT NULL DEFAULT '0',
    forced                char(1) NOT NULL DEFAULT '0',
    time_lock_start       time,
    time_lock_end         time,
    date_lock_start       date,
    date_lock_end         date,
    wday_lock_sun         char(1) NOT NULL DEFAULT '0',
    wday_lock_mon         char(1) NOT NULL DEFAULT '0',
    wday_lock_tue         char(1) NOT NULL DEFAULT '0',
    wday_lock_wed         char(1) NOT NULL DEFAULT '0',
    wday_lock_thu         char(1) NOT NULL DEFAULT '0',
    wday_lock_fri         char(1) NOT NULL DEFAULT '0',
    wday_lock_sat         char(1) NOT NULL DEFAULT '0',
    attack_flag           char(1) NOT NULL DEFAULT '0',
    attack_num            integer,
    attack_lock           char(1) NOT NULL DEFAULT '0',
    alert                 char(1) NOT NULL DEFAULT '0',
    access_flag           char(1) NOT NULL DEFAULT '0',
    access_num            integer,
    confirmation_times    integer DEFAULT 0,
    invalid_flag          char(1) NOT NULL DEFAULT '0',
    other1                text,
    other2                text,
    other3                text,
    other4                text,
    regist_date           timestamp,
    update_date           timestamp,
    update_id             text,
    delete_flag           char(1) NOT NULL DEFAULT '0'
);

-- Old passwords (encrypted patterns). The older DBupdtPattern (022) inserts
-- "VALUES(8 values)" without a column list, so keep this column order.
CREATE TABLE history (
    login_id         text NOT NULL,
    old_password     text,
    invalid_reason   text,
    group_id         integer,
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE win_account (
    login_id         text NOT NULL,
    group_id         integer,
    domain_name      text,
    domain_user      text,
    domain_pw        text,
    last_logon_date  timestamp
);

------------------------------------------------------------------------
-- Groups
------------------------------------------------------------------------

-- POLICY_FLAG '1' = take the password policy of the parent group,
-- otherwise the group's own password_info row. The admin console's insert
-- names neither PARENT_GROUP_ID nor POLICY_FLAG, so new groups hang under
-- group 100 and follow its policy. REALM is '' for groups reached by login
-- ids without "@realm"; group import and the admin API insert NULL.
CREATE TABLE groupmaster (
    group_id         integer NOT NULL,
    group_name       text,
    max_user         integer DEFAULT 0,
    news_group       integer DEFAULT 0,
    admin_news       char(1) NOT NULL DEFAULT '0',
    old_admin_news   char(1) NOT NULL DEFAULT '0',
    realm            text DEFAULT '',
    policy_flag      char(1) NOT NULL DEFAULT '1',
    parent_group_id  integer DEFAULT 100,
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE news (
    news_group       integer NOT NULL,
    group_id         integer NOT NULL,
    news_title       text,
    news_comment1    text,
    news_comment2    text,
    news_comment3    text,
    news_comment4    text,
    news_comment5    text,
    news_comment6    text,
    regist_date      timestamp
);

CREATE TABLE vgroup (
    vgroup_id        integer NOT NULL,
    vgroup_name      text,
    other            text,
    owner_id         text,
    public           char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE vgrp_belong (
    user_id          text NOT NULL,
    group_id         integer,
    vgroup_id        integer NOT NULL
);

------------------------------------------------------------------------
-- Password policy (GROUP_ID 0 = the default for groups 1, 2 and 100)
------------------------------------------------------------------------

-- PASSWORD_TYPE of new users: '1' birthday+blood, '2' DEFAULT_PASSWORD,
-- '3' DEFAULT_IMAGE_PASSWORD, '4' random. DEFAULT_PASSWORD and
-- DEFAULT_IMAGE_PASSWORD are encrypted patterns like alias.IMAGE.
CREATE TABLE password_info (
    group_id               integer NOT NULL,
    history_save_num       integer,
    minimum_password       integer,
    minimum_password_sm    integer,
    char_check             char(1) NOT NULL DEFAULT '0',
    mouse                  char(1) NOT NULL DEFAULT '0',
    fixpw_impossible       char(1) NOT NULL DEFAULT '0',
    password_type          text,
    defpw_prohibition      char(1) NOT NULL DEFAULT '0',
    default_password       text,
    default_image_password text,
    fixpw_valid            integer,
    fixpw_alarm            integer,
    imagepw_valid_flag     char(1) NOT NULL DEFAULT '0',
    imagepw_valid          integer,
    imagepw_alarm          integer,
    imagepw_valid_tran     char(1) NOT NULL DEFAULT '0',
    pwpol_prohibition      char(1) NOT NULL DEFAULT '0',
    minimum_fixpw_num      integer,
    minimum_imagepw_num    integer,
    repetition_flag        char(1) NOT NULL DEFAULT '0',
    all_matrix_flag        char(1) NOT NULL DEFAULT '0',
    same_position_flag     char(1) NOT NULL DEFAULT '0',
    regist_date            timestamp,
    update_date            timestamp,
    update_id              text,
    delete_flag            char(1) NOT NULL DEFAULT '0'
);

-- Prohibited passwords (encrypted patterns), per policy group.
CREATE TABLE prohibition_image (
    image_id         integer NOT NULL,
    image_name       text,
    image            text,
    group_id         integer DEFAULT 0,
    invalid_flag     char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

------------------------------------------------------------------------
-- System settings (single rows)
------------------------------------------------------------------------

CREATE TABLE setup_info (
    set_lang                         text,
    mode_panel                       text,
    activex_con                      text,
    keyprotect_download_lnk          text,
    keyprotect_download_method       text,
    failed_num                       integer,
    token_alarm_disp                 char(1) NOT NULL DEFAULT '0',
    last_login                       char(1) NOT NULL DEFAULT '0',
    date_lock_alarm_disp             char(1) NOT NULL DEFAULT '0',
    date_lock_alarm_start            integer,
    realm_separator                  text,
    roaming_gsb                      integer,
    roaming_isb                      integer,
    roaming_separator                text,
    mail_from                        text,
    gsb_session_time                 integer,
    sll_session_time                 integer,
    smxbridge_session_time           integer,
    auth_session_time                integer,
    attacklock_auto_cancell          char(1) NOT NULL DEFAULT '0',
    attacklock_auto_cancell_unit     text,
    attacklock_auto_cancell_interval integer,
    attacklock_auto_cancell_pw_reset char(1) NOT NULL DEFAULT '0'
);

-- NOTICE_ID 1 process notice, 2 log notice, 3 cluster notice.
CREATE TABLE notice_info (
    notice_id        integer NOT NULL,
    mail_address     text,
    mail_flag        char(1) NOT NULL DEFAULT '0',
    mail_subject     text,
    mail_cycle       integer,
    cycle_wday       integer,
    cycle_day        integer,
    cycle_time       text,               -- hours, e.g. '0,9,18'
    alert_flag       char(1) NOT NULL DEFAULT '0',
    alert_subject    text,
    alert_time       integer,
    notice_note1     text,
    notice_note2     text,
    notice_note3     text,
    notice_note4     text
);

-- Mail texts. The code reads ID 1 (new user), 2 (password reset) and
-- 3 (attack lock) with AUTHORITY_FLAG '1', and 4 (password analysis) with '2'.
CREATE TABLE send_message (
    id               integer NOT NULL,
    name             text,
    explanation      text,
    send_flag        char(1) NOT NULL DEFAULT '0',
    subject          text DEFAULT '',
    content          text DEFAULT '',
    login_id_flag    char(1) NOT NULL DEFAULT '0',
    password_flag    char(1) NOT NULL DEFAULT '0',
    to_user          char(1) NOT NULL DEFAULT '0',
    append_mail      text DEFAULT '',
    authority_flag   char(1) NOT NULL DEFAULT '1'
);

CREATE TABLE accounting_mail (
    send_flag        char(1) NOT NULL DEFAULT '0',
    subject          text DEFAULT '',
    append_mail      text DEFAULT '',
    err_flag         char(1) NOT NULL DEFAULT '0'
);

-- ARCHIVE_LOG '0' = access log, '1' = operation log.
CREATE TABLE log_archive (
    archive_log      char(1) NOT NULL,
    archive_flag     char(1) NOT NULL DEFAULT '0',
    archive_cycle    integer,
    cycle_wday       integer,
    cycle_day        integer,
    cycle_time       integer,
    period_month     integer,
    period_year      integer
);

CREATE TABLE windows_info (
    offline_enable         text,
    offline_resources_limi text,
    offline_resources_num  text,
    offline_attack         text,
    offline_attack_count   text
);

CREATE TABLE isb_info (
    isb_ip           text,
    isb_subnet       text
);

CREATE TABLE mirroring (
    server           text
);

CREATE TABLE roaming (
    domain_no        integer,
    domain_name      text,
    server           text,
    permit_flag      char(1) NOT NULL DEFAULT '0'
);

-- Stays empty until a licence is entered (LicenseCmd).
CREATE TABLE license (
    license_code     text,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

------------------------------------------------------------------------
-- Admin console: menus, handler rights, panel designs
------------------------------------------------------------------------

-- One row per screen item; a flag '1' lets users with that privilege see it.
CREATE TABLE display_privilege (
    item             text NOT NULL,
    admin            char(1) NOT NULL DEFAULT '0',
    sub_admin        char(1) NOT NULL DEFAULT '0',
    file_exchange    char(1) NOT NULL DEFAULT '0',
    group_manager    char(1) NOT NULL DEFAULT '0',
    attack_lock      char(1) NOT NULL DEFAULT '0',
    date_lock        char(1) NOT NULL DEFAULT '0',
    template         char(1) NOT NULL DEFAULT '0',
    show_info        char(1) NOT NULL DEFAULT '0',
    show_log         char(1) NOT NULL DEFAULT '0',
    audit            char(1) NOT NULL DEFAULT '0',
    sub_audit        char(1) NOT NULL DEFAULT '0'
);

-- Read by admin.bean.HandlerPrivilege: one
-- row per handler name passed to CommonController(String); the flags make
-- the bitset that is ANDed with the user's usermaster privileges.
CREATE TABLE handler_privilege (
    handler_name     text NOT NULL,
    admin            char(1) NOT NULL DEFAULT '0',
    sub_admin        char(1) NOT NULL DEFAULT '0',
    file_exchange    char(1) NOT NULL DEFAULT '0',
    group_manager    char(1) NOT NULL DEFAULT '0',
    attack_lock      char(1) NOT NULL DEFAULT '0',
    date_lock        char(1) NOT NULL DEFAULT '0',
    template         char(1) NOT NULL DEFAULT '0',
    show_info        char(1) NOT NULL DEFAULT '0',
    show_log         char(1) NOT NULL DEFAULT '0',
    audit            char(1) NOT NULL DEFAULT '0',
    sub_audit        char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE panel_customize (
    design_id        integer NOT NULL,
    design_name      text,
    apply_flag       char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

------------------------------------------------------------------------
-- Gateway (GSB): access control, single sign-on, SAML service providers
------------------------------------------------------------------------

CREATE TABLE access_level (
    level_id         integer NOT NULL,
    level_name       text,
    level_flag       char(1) NOT NULL DEFAULT '1'
);

CREATE TABLE access_ctl (
    acl_no           integer NOT NULL,
    acl_name         text,
    virtual_path     text,
    real_path        text,
    level_id         integer,
    invalid_flag     char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE grp_permit (
    acl_no           integer NOT NULL,
    group_id         integer NOT NULL
);

CREATE TABLE vgrp_permit (
    acl_no           integer NOT NULL,
    vgroup_id        integer NOT NULL
);

CREATE TABLE sso_ctl (
    sso_ctl_no       integer NOT NULL,
    acl_no           integer,
    sso_name         text,
    sso_auth         integer,
    sso_login        text,
    action_page      text,
    post_entity      text,
    invalid_flag     char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE sso_info (
    user_id          text NOT NULL,
    group_id         integer,
    sso_ctl_no       integer NOT NULL,
    param            text,
    param2           text
);

CREATE TABLE sp_kind (
    sp_kind          integer NOT NULL,
    sp_kind_name     text
);

CREATE TABLE sp_info (
    sp_id                   integer NOT NULL,
    sp_name                 text,
    sp_kind                 integer,
    access_path             text,
    sp_summary              text,
    sp_metadata             bytea,
    sp_metadata_regist_date timestamp,
    sp_metadata_filename    text,
    saml_assertion_term     integer,
    invalid_flag            char(1) NOT NULL DEFAULT '0',
    invalid_id              text
);

CREATE TABLE sp_grp_permit (
    sp_id            integer NOT NULL,
    group_id         integer NOT NULL
);

CREATE TABLE sp_vgrp_permit (
    sp_id            integer NOT NULL,
    vgroup_id        integer NOT NULL
);

-- FEDERATION_TYPE '1' = FEDERATION_VALUE names a user column to send.
CREATE TABLE sp_federation (
    sp_federation_no integer NOT NULL,
    sp_id            integer NOT NULL,
    user_id          text NOT NULL,
    group_id         integer,
    federation_type  text,
    federation_value text
);

------------------------------------------------------------------------
-- ISB service groups
------------------------------------------------------------------------

-- ISB groups are numbered 1..N without gaps (ServiceGroupEntry,
-- ParameterCheck.checkISB_Group).
CREATE TABLE service_group (
    scl_group        integer NOT NULL,
    scl_name         text,
    invalid_flag     char(1) NOT NULL DEFAULT '0',
    internet_flag    char(1) NOT NULL DEFAULT '0'
);

-- PROTOCOL_NAME is read only by the older getServiceInfo query
-- (GetServiceInfoSvr); the admin console writes PROTCOL_NAME.
CREATE TABLE service_info (
    service_no       integer NOT NULL,
    service_name     text,
    protcol_name     text,
    protocol_name    text,
    port_no          text,
    comment          text,
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

-- USER_ID is read only by the older getServiceInfo query (GetServiceInfoSvr).
CREATE TABLE service_control (
    scl_group        integer,
    service_no       integer,
    host_name        text,
    user_id          text,
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

------------------------------------------------------------------------
-- RADIUS clients and SSL-VPN devices
------------------------------------------------------------------------

-- VPN_ID 0 = plain RADIUS client without a VPN device.
CREATE TABLE radius_client (
    client_id        integer NOT NULL,
    client_name      text,
    ip_address       text,
    secret_key       text,
    vpn_id           integer DEFAULT 0,
    access_path      text,
    invalid_flag     char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE radius_attribute (
    attribute_id     integer NOT NULL,
    client_id        integer NOT NULL,
    attribute_name   text,
    attribute_key    text,
    map_value        text,
    map_value_input  text,
    invalid_flag     char(1) NOT NULL DEFAULT '0',
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE client_use_group (
    client_id        integer NOT NULL,
    group_id         integer NOT NULL
);

-- Device classes. DISCRIMINATE names the device: the auth server loads
-- jp.co.caldabex.nanako.common.SO_sllConfirm_<DISCRIMINATE> and the SLL
-- filter reads the properties named after it (login.properties "sll").
CREATE TABLE vpn_list (
    vpn_id              integer NOT NULL,
    discriminate        text,
    vpn_name            text,
    default_client_info text,
    explanation         text
);

-- CLIENT_INFO is a properties text for the device of the client.
CREATE TABLE vpn_info (
    client_id        integer NOT NULL,
    vpn_id           integer NOT NULL,
    client_info      text,
    regist_date      timestamp,
    update_date      timestamp,
    update_id        text,
    delete_flag      char(1) NOT NULL DEFAULT '0'
);

------------------------------------------------------------------------
-- Account counting (ape MonthlyData / AccountList)
------------------------------------------------------------------------

-- COUNTER holds the count encrypted (ape.CipherData: base-32 text), not a number.
CREATE TABLE max_register (
    counter          text,
    group_id         integer,
    range_from       date,
    range_to         date,
    detector_code    text,
    temp_delete_flag char(1) NOT NULL DEFAULT '0'
);

CREATE TABLE max_register_history (
    counter          text,
    group_id         integer,
    range_from       date,
    range_to         date,
    detector_code    text
);

CREATE TABLE monthly_info (
    range_from       date,
    range_to         date,
    next_from        date
);

------------------------------------------------------------------------
-- Auth server transactions
------------------------------------------------------------------------

-- One row per challenge/confirmation in progress (NanakoDB). Password is
-- the encrypted one-time password, Hash its hash, Challenge the matrix.
CREATE TABLE ctrantbl (
    receiptnum       integer NOT NULL,
    trantype         integer,
    loginid          text,
    hash             text,
    password         text,
    retrycount       integer DEFAULT 0,
    newloginid       text,
    newconftype      integer,
    challenge        text,
    newpattern       text,
    registdate       timestamp
);

-- Login ids with an ISB transaction open (NanakoDB.chkDupLogin).
CREATE TABLE isbtransaction (
    login_id         text
);
