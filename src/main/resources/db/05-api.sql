-- REST API. The API is on; requests to read; keys of the technician (user 2), listed in
-- README "Trying each job": one active, one expired (2 January 1970), one not active.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
('SDPAPI', 'isEnabled', 'true');

INSERT INTO TechnicianKey (KEYID, USERID, TECHKEY, CREATEDTIME, EXPIRYTIME, ISACTIVE) VALUES
(1, 2, 'A1B2C3D4-0000-4000-8000-000000000001', 0, -1, TRUE),
(2, 2, 'E5F6A7B8-0000-4000-8000-000000000002', 0, 86400000, TRUE),
(3, 2, 'C9D0E1F2-0000-4000-8000-000000000003', 0, -1, FALSE);

INSERT INTO WorkOrder (WORKORDERID, TITLE, DESCRIPTION, REQUESTERID, CREATEDBYID, CREATEDTIME, STATUS, PRIORITY) VALUES
(1, 'Printer on the second floor does not print', 'The printer shows a paper jam but has no paper stuck.', 3, 3, 1700000000000, 'Open', 'High'),
(2, 'New laptop for a new colleague', 'A colleague starts on Monday and needs a laptop.', 3, 2, 1700100000000, 'Open', 'Normal'),
(3, 'Mail password reset', 'Reset the mail password of the requester.', 3, 3, 1700200000000, 'Resolved', 'Low');
