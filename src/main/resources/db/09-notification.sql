-- Notification templates and settings: the login-information mail sent when an
-- administrator resets a password, the approval mail to technicians, and the requester's
-- acknowledgement of a new request with the variables offered for it.

INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
(1, 'RequesterLogin_E-Mail', 'Your $ProductName login details', 'Dear $RequesterName,

Your password has been reset. Your login details are:
Login name: $LoginName
Password: $LoginPassword

Sign in at $ServerAliasURL
'),
(2, 'Approval_Tech_Notification', 'Requester $RequesterName is waiting for approval', 'The requester $RequesterName ($RequesterEmail) signed up and waits for your approval.
The requesters waiting for approval: $RequesterList
'),
(3, 'RequesterAck', 'Request $RequestId: $Title', 'Dear $RequesterName,

Your request $RequestId "$Title" was received on $CreatedDate and is due by $DueByDate.
$AutoSuggest
View it at $RequestLink
');

INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID, DISPLAYNAME, VARIABLENAME) VALUES
(3, 'sdp.admin.notificationrules.customize.notify.template.serverurl', '$ServerAliasURL'),
(3, 'Request ID', '$RequestId'),
(3, 'sdp.common.subject', '$Title'),
(3, 'sdp.requests.common.reqname', '$RequesterName'),
(3, 'Created date', '$CreatedDate'),
(3, 'Due by date', '$DueByDate'),
(3, 'Suggested solutions', '$AutoSuggest'),
(3, 'Request link', '$RequestLink');

-- the sender of notification mails
INSERT INTO OutgoingMailAliases (EMAILID, DISPLAYNAME) VALUES ('helpdesk@localhost', 'Help desk');

-- mails are sent as plain text; HTML when this is true
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
('EMailNotification', 'HtmlNotification', 'false');

-- the signature $EmailSignature adds for a user
CREATE TABLE UserSignature (USERID BIGINT PRIMARY KEY, SIGNATURE VARCHAR(4000));
