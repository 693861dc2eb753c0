-- The view roles that let a user add a custom list-view filter (CustomFilterUtil).
-- The technician (account 2) may add project and task filters, not contract filters.
INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES
(130, 'ViewProjects', 'View projects and their tasks'),
(131, 'ViewContract', 'View contracts');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES
(2, 130);
