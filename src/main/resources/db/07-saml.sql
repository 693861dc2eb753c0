-- SAML sign-in: the settings it reads, all off by default.
-- AUTHCONFIG.AUTH_MODE: GENERAL (sign-in form) or SAML.
INSERT INTO AUTHCONFIG (AUTH_MODE) VALUES ('GENERAL');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
-- users who sign in through SAML and have no account are added (true) or refused (false)
('SAML', 'DynamicUserAddition', 'false'),
-- a user signed in in one live session may not sign in in another (true)
('LOGIN', 'RESTRICT_CONCURRENT_LOGIN', 'false'),
-- the address users reach the server at: scheme, and host[:port] (empty: localhost and this server's HTTP port)
('ServerSettings', 'SCHEME', 'http'),
('ServerSettings', 'WEB_URL', '');
