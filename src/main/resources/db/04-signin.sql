-- Sign-in, change and reset password.
-- Users (passwords in README "Sign-in"): administrator (role SDAdmin), technician, requester.
-- Passwords: salted PBKDF2WithHmacSHA256 (10000 rounds), hash and salt in Base64.

-- when a password expires (none: never); a sign-in with an expired password must change it first
ALTER TABLE AaaPassword ADD COLUMN EXPIRYTIME BIGINT;

-- the file protection password of each user (UserAdminUtil.addFileProtectPassword)
CREATE TABLE FileProtectPassword (USER_ID BIGINT PRIMARY KEY, PASSWORD VARCHAR(500));

INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES
(1, 'SDAdmin', 'Administrator: all permissions'),
(2, 'SDAccountAdmin', 'Account administrator'),
(3, 'SDSiteAdmin', 'Site administrator');

INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME, STATUS, CREATEDTIME) VALUES
(1, 'Administrator', NULL, 'ACTIVE', 0),
(2, 'Tina', 'Technician', 'ACTIVE', 0),
(3, 'Rita', 'Requester', 'ACTIVE', 0);
INSERT INTO SDUser (USERID, FIRSTNAME, LASTNAME, STATUS, ISTECHNICIAN) VALUES
(1, 'Administrator', NULL, 'ACTIVE', TRUE),
(2, 'Tina', 'Technician', 'ACTIVE', TRUE),
(3, 'Rita', 'Requester', 'ACTIVE', FALSE);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES
(1, 1, 'administrator', '-'),
(2, 2, 'technician', '-'),
(3, 3, 'requester', '-');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_NAME, CREATEDTIME) VALUES
(1, 1, 'AdventNetServiceDesk', 0),
(2, 2, 'AdventNetServiceDesk', 0),
(3, 3, 'AdventNetServiceDesk', 0);
INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS, UPDATEDTIME) VALUES
(1, 'ACTIVE', 0),
(2, 'ACTIVE', 0),
(3, 'ACTIVE', 0);
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, ALGORITHM, SALT, CREATEDTIME) VALUES
(1, 'gVV3evrwPZaa8vfTHQvXnbbsTuPR5CZLthELBvBXHlA=', 'PBKDF2WithHmacSHA256', 'z2FPvVs7BpKOi/bQjQ2eKg==', 0),
(2, 'jWdHq7rVvgh2DBoIB+D9L0DnYtBKEdMirtAwUyoFg0k=', 'PBKDF2WithHmacSHA256', 'DYyzZO2c3xK90HzY7eBRCw==', 0),
(3, 'TboTL9eV7Q6p6CNkJKK92Eyr0qpM2qWuvBSxXpvhuUw=', 'PBKDF2WithHmacSHA256', '0c6/TP9xP47np/opURLv7Q==', 0);
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES
(1, 1),
(2, 2),
(3, 3);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES
(1, 1);
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES
(1, 'administrator@example.com'),
(2, 'technician@example.com'),
(3, 'requester@example.com');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES
(1, 1),
(2, 2),
(3, 3);

-- the password rule: 8 to 64 characters, a digit and a special character, not the login name
INSERT INTO AaaPasswordRule (RULE_ID, MIN_LENGTH, MAX_LENGTH, REQ_MIXEDCASE, NUMOF_SPLCHAR, NUMOF_DIGITS, LOGIN_NAME_INDEPENDENT) VALUES
(1, 8, 64, FALSE, 1, 1, TRUE);

-- mail a reset password to the user (ResetPasswordAction): off
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
('EMailNotification', 'LoginInfoOnPasswordReset', 'false');
