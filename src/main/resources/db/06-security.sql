-- The security filter's settings. The filter is on unless SecurityFilter/isEnabled is "false".
-- Attachment uploads (SdpSecurityProvider): largest size in MB, black- or whitelist of extensions,
-- allowed content types (comma list, "*" as wildcard; empty: any type).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SecurityFilter', 'isEnabled', 'true');
INSERT INTO AttachmentConfig (PARAMNAME, PARAMVALUE) VALUES ('FileAttachmentSize', '10');
INSERT INTO AttachmentConfig (PARAMNAME, PARAMVALUE) VALUES ('BlackList_Or_WhiteList', 'BLACKLIST');
INSERT INTO AttachmentConfig (PARAMNAME, PARAMVALUE) VALUES ('FileExtensions', 'exe,bat,cmd,com,msi,scr,vbs,ps1,sh,jar,dll');
INSERT INTO AttachmentConfig (PARAMNAME, PARAMVALUE) VALUES ('FileContentTypes', '');
