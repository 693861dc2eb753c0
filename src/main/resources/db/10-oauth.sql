-- The OAuth client of the mail servers, registered with the OAuth provider stand-in
-- (web.xml OAuthProviderStub); paths are on this server. Tokens are filled in by the authorization.
INSERT INTO OauthCredential (OAUTHCREDENTIALID, MODULE, CLIENTID, CLIENTSECRET, AUTHURL, TOKENURL, SCOPE) VALUES
(1, 'mail', 'sdp-mail-client', 'mail-secret', '/stub/oauth/authorize', '/stub/oauth/token', 'mail.imap mail.pop mail.ews offline_access');
