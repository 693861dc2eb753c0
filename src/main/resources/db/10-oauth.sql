-- The OAuth client of the mail servers, registered with the OAuth provider stand-in
-- (web.xml OAuthProviderStub); paths are on this server. Tokens are filled in by the authorization.
INSERT INTO OauthCredential (OAUTHCREDENTIALID, MODULE, CLIENTID, CLIENTSECRET, AUTHURL, TOKENURL, SCOPE) VALUES
(1, 'mail', 'sdp-mail-client', 'mail-secret', '/stub/oauth/authorize', '/stub/oauth/token', 'mail.imap mail.pop mail.ews offline_access');
-- The analytics integration's OAuth client at the same stand-in; ZRConfiguration CredentialID names
-- it, so the report client (ReportClientWrapper) is built from it. Tokens are filled in by the
-- analytics authorization.
INSERT INTO OauthCredential (OAUTHCREDENTIALID, MODULE, CLIENTID, CLIENTSECRET, AUTHURL, TOKENURL, SCOPE) VALUES
(2, 'aainteg', 'sdp-analytics-client', 'analytics-secret', '/stub/oauth/authorize', '/stub/oauth/token', 'analytics.fullaccess.all');
INSERT INTO ZRConfiguration (ID, PARAMNAME, PARAMVALUE) VALUES
(1, 'CredentialID', '2');
