-- Mail servers. The ports of the protocols (PORTID 1 pop3, 2 pop3s, 3 imap, 4 imaps,
-- 5 smtp), the mailbox read, and one incoming JavaMail server, one incoming EWS server and one
-- outgoing server, all disabled until set (README "Trying each job"). AUTHTYPEID: 1 basic, 2 OAuth
-- (MailAuthType); OAUTHCREDENTIALID 1 is the OAuth stand-in's mail client (10-oauth.sql).
INSERT INTO MailPortDetails (PORTID, EMAILTYPE, PORT, TLSENABLED, AUTHTYPEID) VALUES
(1, 'pop3', 110, FALSE, 1),
(2, 'pop3s', 995, FALSE, 1),
(3, 'imap', 143, FALSE, 1),
(4, 'imaps', 993, FALSE, 1),
(5, 'smtp', 25, FALSE, 1);

INSERT INTO CommonMailProperties (ID, MAILBOX, MAILFETCHINTERVAL, DISABLENEWREQUEST, MAILDEBUG, EXCEPTIONLIST) VALUES
(1, 'INBOX', 5, FALSE, FALSE, '');

INSERT INTO IncomingMailServer (SERVERID, HOSTNAME, USERNAME, USERPWD, RETAINMAIL, PORTID, AUTHTYPEID, OAUTHCREDENTIALID, ISENABLED, ISRUNNING) VALUES
(1, 'localhost', 'mailuser', 'mail-secret', FALSE, 3, 1, 1, FALSE, FALSE);

INSERT INTO IncomingEWSServer (ID, SERVERURL, EMAILID, USERNAME, USERPWD, AUTHTYPEID, OAUTHCREDENTIALID, ISENABLED, ISRUNNING) VALUES
(1, 'http://localhost:8443/EWS/Exchange.asmx', 'ewsuser@localhost', 'ewsuser', 'ews-secret', 1, 1, FALSE, FALSE);

INSERT INTO OutgoingMailServer (SERVERID, HOSTNAME, ALTERNATEHOSTNAME, PORTID, AUTHTYPEID, OAUTHCREDENTIALID, ISENABLED) VALUES
(1, 'localhost', NULL, 5, 1, NULL, FALSE);
INSERT INTO PasswordInfo (PASSWORDID, DOMAINPASSWORD) VALUES (1, 'mail-secret');
INSERT INTO SMTPAuthLoginInfo (SERVERID, LOGINNAME, PASSWORDID) VALUES (1, 'mailuser', 1);
