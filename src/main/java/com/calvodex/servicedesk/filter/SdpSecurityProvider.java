/*
 * Builds per-upload file rules and performs action authorization for a servlet security filter
 * that extends DefaultSecurityProvider. getDynamicFileRule normalizes the request URI and, only
 * for a fixed set of upload endpoints, turns the attachment settings read through ServiceDeskUtil
 * into an UploadFileRule: a size limit, an extension list and a content-type pattern registered
 * under the key "type_restriction". authorize either hands the check to CustomRolesImpl or tests
 * the rule's roles against the current user. The static maximumAttachmentSize is rewritten on
 * every matching upload and is shared by all instances.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.RequestUtil;

public class SdpSecurityProvider extends DefaultSecurityProvider
{
    private final static Logger LOGGER = Logger.getLogger(SdpSecurityProvider.class.getPackage().getName());
    private final String zeJspPath = "/ze/jsp/.+.jsp";
    private final String apiV3URI = "/api/v3/";
    private final String upload = "/upload";
    private final String underscore_upload = "/_upload";
    private final String notifications = "/notifications";
    private final String oldAttachmentAPIURI="/api/v3/attachment(s?)";
    private final String fileAttachmentJspURI = "/common/FileAttachment.jsp";
    private final String changeAttachmentJspURI = "/change/ChangeAttachments.jsp";
    private final String problemAttachmentJspURI = "/problem/ProblemAttachments.jsp";
    private final String resourcesAttachmentJspURI = "/asset/ResourcesAttachments.jsp";
    private final String softwareFileUploaderURI = "/SoftwareFileUploader.up";
    private final String prFileUploaderURI = "/PurchaseRequestFileUploader.up";
    private final String attachmentActionURI = "/AttachmentAction.do";
    private final String imageUploadServlet = "/servlet/ImageUploadServlet";
    private final String importServletURI = "/servlet/ImportServlet";
    private final String mspFileAttachmentJspURI = "/common/MSPFileAttachment.jsp";
    private final String attachmentv1api = "/sdpapi/request/[0-9]+/attachments";
    /**
     * Static and written during request handling, so the last matching upload sets the value that
     * every instance sees.
     */
    public static long maximumAttachmentSize;

    public UploadFileRule getDynamicFileRule (HttpServletRequest request, UploadedFileItem fileItem)
    {
        String uri = SecurityUtil.getRequestURI(request);
        // Normalizing first means that dot segments in the path are resolved before the endpoint
        // list is compared.
        uri=RequestUtil.normalize(uri);
        // A trailing slash is dropped so that "/api/v3/requests/5/upload/" still satisfies the
        // endsWith checks below.
        if (uri.endsWith("/"))
        {
            uri = uri.substring(0, uri.length() - 1);
        }
        // matches() must cover the whole URI, so the older attachment pattern accepts only
        // "/api/v3/attachment" and "/api/v3/attachments". The MSP attachment JSP counts only under
        // an MSP license. Any other URI falls through to return null.
        if ((uri.startsWith(this.apiV3URI) && (uri.endsWith(this.upload) || uri.endsWith(this.underscore_upload) || uri.endsWith(this.notifications))) || (uri.matches(this.oldAttachmentAPIURI)) || (uri.matches(this.attachmentv1api)) || this.fileAttachmentJspURI.equals(uri) || this.changeAttachmentJspURI.equals(uri) || this.problemAttachmentJspURI.equals(uri) || this.resourcesAttachmentJspURI.equals(uri) || this.softwareFileUploaderURI.equals(uri) || this.prFileUploaderURI.equals(uri) || this.attachmentActionURI.equals(uri) || this.imageUploadServlet.equals(uri) || this.importServletURI.equals(uri) || (ServiceDeskUtil.isMSPLicense() && this.mspFileAttachmentJspURI.equals(uri)))
        {
            LOGGER.log(Level.INFO, "Creating dynamic rule for uri {0}", uri);
            String fieldName = fileItem.getFieldName();
            String blackOrWhite = null;
            String extension = null;
            String[] allowedExtensions = null;
            UploadFileRule uploadFileRule = null;
            String typeRestriction = null;
            try
            {
            	Long sizeInMB = Long.parseLong(ServiceDeskUtil.getInstance().getFileAttachmentSize());
            	// The configured value is multiplied by 1024. For example, a setting of "10" gives
            	// 10240.
            	maximumAttachmentSize = sizeInMB*1024;
            	blackOrWhite = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
            	extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
                // In blacklist mode the file name is checked here against the configured list.
                // Setting extension to null then leaves the rule without an allow-list.
                if ("BLACKLIST".equalsIgnoreCase(blackOrWhite))	            	
                {
                    boolean validExtension = ServiceDeskUtil.getInstance().validateFileExtension(fileItem.getFileName(), extension);
                    if (!validExtension)
                    {
                        // The failure is recorded on the file item instead of being thrown, so the
                        // rule is still built and returned.
                        fileItem.addSecurityException(new IAMSecurityException("INVALID_FILE_EXTENSION"));
                    }
                    extension = null;
                }
                		
           		// allowedExtensions stays null when no mode is set, when no extensions are set, or
           		// after the blacklist branch has run.
           		if (blackOrWhite == null || "".equals(blackOrWhite) || extension == null || "".equals(extension))
        		{
        			allowedExtensions = null;
        		}
        		else 
        		{
        			// Lower-casing is done before the split. For example, "PDF,Doc" becomes
        			// ["pdf", "doc"].
        			allowedExtensions = extension.toLowerCase().split(",");
        		}
                
            	typeRestriction = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileContentTypes");
            	// The pattern is registered only when "type_restriction" is absent. Once it is
            	// present, later changes to the content-type setting are not applied here.
            	if(SecurityFilterProperties.getInstance(request).getContentTypes("type_restriction")==null)
            	{
            		Properties contenttype = new Properties();
            		if (blackOrWhite == null || "".equals(blackOrWhite) || typeRestriction == null || "".equals(typeRestriction))
            		{
            			// With no mode or no content types configured, ".*" lets any content type
            			// through.
            			contenttype.put("type_restriction",".*");
            		}
            		else 
            		{
            			contenttype.put("type_restriction", ServiceDeskUtil.getInstance().getFileContentTypePattern(typeRestriction));
            		}
            		SecurityFilterProperties.getInstance(request).addContentTypes(contenttype);
            	}      
	        }
	        catch (Exception e) 
	        {
	            LOGGER.log(Level.SEVERE, "Exception while setting blacklist/whitelist extension param");
	            e.printStackTrace();
	            return uploadFileRule;
	        }
           // The second argument names the content-type pattern registered above, and the size is
           // the value just computed.
           uploadFileRule = new UploadFileRule(fieldName, "type_restriction", maximumAttachmentSize, allowedExtensions, null, null); 
            ParameterRule fileNameRule = new ParameterRule();
            // "filename" is passed as the name of a regex for the uploaded file's name, which may
            // be up to 1000 characters long.
            fileNameRule.setAllowedValueRegex("filename");
            fileNameRule.setMaxLength(1000);
            uploadFileRule.setFileNameRule(fileNameRule);
            // With continueOnError set, recorded problems such as the blacklist exception do not
            // stop processing at this rule.
            uploadFileRule.setContinueOnError(true);
            uploadFileRule.setAllowEmptyFile(false);
            return uploadFileRule;
        }
        return null;
    }
    
    @Override
	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) 
	{
		try {
			// Only the exact string "true" selects the custom-role check. A missing or different
			// value falls back to the rule's static roles.
			String isDynamicRoles = rule.getCustomAttribute("dynamic-roles");
			if (isDynamicRoles != null && isDynamicRoles.equals("true")) {
				CustomRolesImpl customRolesImplObj = new CustomRolesImpl();
				if (!customRolesImplObj.authorize(request, response, rule)) {
					throw new IAMSecurityException("UNAUTHORISED");
				 }
			    } else {
				String[] userRoles = rule.getRoles();
				// A rule with no roles passes without any check, and the method returns normally.
				if (userRoles != null) {
				    boolean isRoleMatched = false;
				    // Holding any one listed role is enough to pass.
				    for (String role : userRoles) {
				        if (ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
				            isRoleMatched = true;
				            break;
				        }
				    }
				    if (!isRoleMatched) {
				        throw new IAMSecurityException("UNAUTHORISED");
				    }
				    return;
				}
			    }
		} 
		catch (IAMSecurityException ex) 
		{
			throw ex;
		}
	catch (Exception e) 
	  {
	  e.printStackTrace();
	  throw new IAMSecurityException("UNAUTHORISED");
	  }
	}

}
