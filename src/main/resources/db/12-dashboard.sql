-- Dashboard widgets

-- every graph type the dashboard code names (DashBoardUtil.isSameGraphTypeGroup)
INSERT INTO GraphType (TYPEID, TYPE) VALUES
(1, 'Pie2DFusionChart'), (2, 'Pie3DFusionChart'), (3, 'Bar2DFusionChart'), (4, 'Bar3DFusionChart'),
(5, 'Column2D'), (6, 'Column3D'), (7, 'Doughnut2D'), (8, 'Doughnut3D'), (9, 'LineChart'), (10, 'AreaChart'),
(11, 'StackedBar2DFusionChart'), (12, 'StackedBar3DFusionChart'), (13, 'MSLineChart'), (14, 'MSColumn2D'),
(15, 'MSColumn3D'), (16, 'MSAreaChart'), (17, 'MSBar2D'), (18, 'MSBar3D'), (19, 'MSStepLineChart'),
(20, 'AngularFusionChart');

-- one Request widget for each graph type DashBoardUtil.getJSONData builds; DISPLAYNAME is a message key
INSERT INTO WidgetDefinition (WIDGETID, WIDGETNAME, DISPLAYNAME, GRAPHTYPE, MODULE) VALUES
(1, 'OpenRequestsByPriority', 'sdp.dashboard.widget.openrequestsbypriority', 1, 'Request'),
(2, 'RequestsReceivedInLastXDays', 'sdp.dashboard.widget.requestsreceived', 12, 'Request'),
(3, 'RequestsClosedInLastXDays', 'sdp.dashboard.widget.requestsclosed', 13, 'Request'),
(4, 'RequestSummaryByTime', 'sdp.dashboard.widget.requestsummarybytime', 15, 'Request'),
(5, 'OpenRequestsByLevel', 'sdp.dashboard.widget.openrequestsbylevel', 6, 'Request'),
(6, 'SLAViolationByPriority', 'sdp.dashboard.widget.slaviolationbypriority', 7, 'Request'),
(7, 'NewOpenRequests', 'sdp.dashboard.widget.newopenrequests', 20, 'Request');

-- a widget's first property is its criteria (the day count); Date_Format labels its days
INSERT INTO WidgetProperties (PROPERTYID, WIDGETID, PROPERTYNAME, PROPERTYVALUE) VALUES
(1, 2, 'NoOfDays', '7'), (2, 2, 'Date_Format', 'dd MMM'),
(3, 3, 'NoOfDays', '7'), (4, 3, 'Date_Format', 'dd MMM'),
(5, 4, 'Date_Format', 'EEE dd');

-- requests spread over priorities, levels, statuses and days (times relative to the first start)
SET @T0 = CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT);
SET @ONEDAY = 86400000;
INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME, DUEBYTIME, COMPLETEDTIME, STATUS, PRIORITY, LEVEL, MODE, ISOVERDUE) VALUES
(100, 'Printer does not print', @T0, @T0 + @ONEDAY, NULL, 'Open', 'High', 'Tier 1', 'E-Mail', FALSE),
(101, 'Mail box full', @T0 - @ONEDAY, @T0 - @ONEDAY / 2, NULL, 'Open', 'High', 'Tier 2', 'Web Form', TRUE),
(102, 'New laptop', @T0 - @ONEDAY, @T0 + 3 * @ONEDAY, NULL, 'Open', 'Medium', 'Tier 1', 'Web Form', FALSE),
(103, 'VPN drops', @T0 - 2 * @ONEDAY, @T0 + @ONEDAY, NULL, 'On Hold', 'Low', 'Tier 1', 'Phone Call', FALSE),
(104, 'Password expired', @T0 - 3 * @ONEDAY, @T0 - 2 * @ONEDAY, NULL, 'Open', 'Normal', 'Tier 3', 'Phone Call', TRUE),
(105, 'Software request', @T0 - 4 * @ONEDAY, NULL, NULL, 'Open', NULL, NULL, 'E-Mail', FALSE),
(106, 'Monitor flickers', @T0 - 5 * @ONEDAY, @T0 - 3 * @ONEDAY, @T0 - @ONEDAY, 'Resolved', 'Medium', 'Tier 2', 'E-Mail', FALSE),
(107, 'Server down', @T0 - 6 * @ONEDAY, @T0 - 5 * @ONEDAY, @T0 - 2 * @ONEDAY, 'Closed', 'High', 'Tier 1', 'Phone Call', TRUE),
(108, 'Keyboard missing keys', @T0 - 9 * @ONEDAY, @T0 - 2 * @ONEDAY, @T0 - 3 * @ONEDAY, 'Closed', 'Low', 'Tier 2', 'Web Form', FALSE),
(109, 'Share access', @T0 - 12 * @ONEDAY, @T0 - 10 * @ONEDAY, @T0 - 11 * @ONEDAY, 'Closed', 'Normal', 'Tier 1', 'E-Mail', FALSE),
(110, 'Backup failed', @T0 - 20 * @ONEDAY, @T0 - 19 * @ONEDAY, @T0 - 8 * @ONEDAY, 'Closed', 'High', 'Tier 3', 'E-Mail', TRUE),
(111, 'Phone extension', @T0 - 8 * @ONEDAY, @T0 - 7 * @ONEDAY, NULL, 'On Hold', 'Medium', 'Tier 1', 'Phone Call', TRUE);

-- permissions are roles: the technician may view requests, the requester may not
INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES
(120, 'ViewRequests', 'View requests and their dashboard widgets');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES
(2, 120);

-- the Dashboard module is on (ServiceDeskUtil.isModuleEnabled)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
('Dashboard', 'isEnabled', 'true');
