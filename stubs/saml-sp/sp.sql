-- The SAML SP stand-in (stubs/saml-sp/SamlSp.java) registered as a service provider of the gateway's
-- identity provider, as the admin console would: sp_info 11 at the gateway path /sp/samlsp/
-- (SP_PATH=sp), SAML kind 1, assertions valid 5 minutes, two extra attributes; the seeded user01
-- federated as user01@example.com. The metadata comes from the running stand-in:
--
--   psql -h localhost -U nanako nanako -v md="$(curl -s http://localhost:9091/metadata)" -f stubs/saml-sp/sp.sql
--
-- then http://localhost:8080/servlet/ReflectAPI?METHOD=getSP (or restart the gsb war).
DELETE FROM sp_federation WHERE sp_id = 11;
DELETE FROM sp_grp_permit WHERE sp_id = 11;
DELETE FROM sp_vgrp_permit WHERE sp_id = 11;
DELETE FROM sp_info WHERE sp_id = 11;
INSERT INTO sp_info (sp_id, sp_name, sp_kind, access_path, sp_summary, sp_metadata, sp_metadata_regist_date,
    sp_metadata_filename, saml_assertion_term, invalid_flag)
  VALUES (11, 'SP stand-in', 1, '/samlsp/', 'Attribute:Role=staff,Dept=sales', convert_to(:'md', 'UTF8'), now(),
    'metadata.xml', 5, '0');
INSERT INTO sp_federation (sp_federation_no, sp_id, user_id, group_id, federation_type, federation_value)
  VALUES (11, 11, 'user01', 100, '0', 'user01@example.com');
