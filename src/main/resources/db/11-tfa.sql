-- Two-factor authentication. The mail mode (disabled until an administrator enables
-- it), its mail's subject and message ($userName, $secretCode, $domainName), and the switch of
-- the whole feature (on: a user enrolled in an enabled mode gives a code after the password).
INSERT INTO ADSTFAProviderModes (MODE_ID, MODE_NAME, ENABLED, SUBJECT, MESSAGE) VALUES
(1, 'TFA_MAIL_AUTHENTICATOR', FALSE, 'Your verification code', 'Dear $userName,<br><br>your verification code is <b>$secretCode</b>.<br><br>Domain: $domainName');

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
('TwoFactorAuth', 'ENABLED', 'true');
