/*
 * Manages SAML single sign-on settings: reads the SAMLSP (service provider) and SAMLIDP (identity
 * provider) rows, turns them into JSON for the settings page, validates and stores IdP details and
 * certificates, generates a self-signed SP certificate, and turns SAML on or off by switching
 * AUTH_MODE in AUTHCONFIG. Changes are recorded through populateAuditHistoryForSamlConfig. The
 * static flags acsurl_changed and changeFromSSP are raised by updateCorrectSPDetails and cleared
 * by getInfoWarningMessages, so a URL-change warning is shown once. A single INSTANCE is shared,
 * and subclasses supply the protected criteria and id hooks, which return null here.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.authentication.saml.action.SamlAction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDPSamlUtil
{

	private static Logger logger = Logger.getLogger(SDPSamlUtil.class.getName());
	/**
	 * Servlet path appended to the normalized web URL to build SAMLSP.ACS_URL;
	 * updateCorrectSPDetails, constructSPDetails and createSPRow all build and compare the ACS URL
	 * the same way, so changing it makes every stored row look outdated.
	 */
	public static final String ACSURL = "SamlResponseServlet";
	public static final String SLSURL = "SamlLogoutResponseServlet"; // No I18N
	/**
	 * Link offered by getSPProperties when no SP certificate is stored yet.
	 */
	private static final String GENERATE_CERTIFICATE_LINK = "/Saml.do?method=generateCertificate"; // No I18N
	public static final String GET_CERTIFICATE_LINK = "/Saml.do?method=getCertificate"; // No I18N
	public static final String SP_CERTIFICATE_FILE = "sdp_public.cer"; // No I18N
	public static final String SP_METADATA_FILE = "metadata.xml";
	
	/**
	 * Module name passed to the audit log, key for the page title in fieldNameVsI18NMap, and a key
	 * that populateAuditHistoryForSamlConfig never looks up in the old row.
	 */
	protected static final String SAMLENTITY = "saml_auth";

	/**
	 * Request parameters that checkIsNullOrEmpty requires; logouturl is listed but skipped there,
	 * so it stays optional.
	 */
	private static ArrayList<String> paramsList = new ArrayList<String>();
	
	/**
	 * Accepted values for the algorithm parameter in addIdP; anything else is rejected with an
	 * invalid-field error.
	 */
	private static ArrayList<String> algo = new ArrayList<String>();
	/**
	 * Keys are the accepted name_id_format values; values are the labels written to the audit diff
	 * in place of the full URNs.
	 */
	private static Properties nameIdFormats = new Properties();
    /**
     * Maps column or form field names to resource-bundle keys; getFieldsForSearch turns each entry
     * except samlidp and samlsp into a localized option.
     */
    private static HashMap<String,String> fieldNameVsI18NMap = new HashMap<String,String>();
	/**
	 * One-shot warning flags set by updateCorrectSPDetails; getInfoWarningMessages reports one of
	 * them and then resets both.
	 */
	private static Boolean acsurl_changed = false;
	private static Boolean changeFromSSP = false;
	/**
	 * Set by checkSamlCssInCustomizedLoginPage, which the first static block runs when the class
	 * loads.
	 */
	private static Boolean saml_css_exists = false;

	public static final String SPMETASERVLET = "/servlet/SamlMetaServlet"; // No I18N

	/**
	 * Help link placed in getSamlProperties; the constructor may replace it, and it is public and
	 * mutable.
	 */
	public static String troubleshoot = "https://docs.product.example/saml-authentication$troubleshoot";
	protected static String customLoginTroubleshoot = "https://docs.product.example/saml-authentication$misalign";
	protected static String newUserLoginTroubleshoot = "https://docs.product.example/saml-authentication$adduser";
	
	/**
	 * Static blocks run in source order, so the lists, maps and CSS flag are filled before the
	 * second block creates INSTANCE.
	 */
	static
	{
	    
		algo.add("DSA_SHA1"); // No I18N
		algo.add("RSA_SHA1"); // No I18N
		algo.add("RSA_SHA256"); // No I18N
		algo.add("RSA_SHA384"); // No I18N
		algo.add("RSA_SHA512"); // No I18N
		nameIdFormats.setProperty("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "Unspecified"); // No I18N
		nameIdFormats.setProperty("urn:oasis:names:tc:SAML:2.0:nameid-format:transient", "Transient"); // No I18N
		nameIdFormats.setProperty("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "Persistent"); // No I18N
		nameIdFormats.setProperty("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", "Email Address"); // No I18N
		loadFieldNameVsI18nMap();
		paramsList.add("loginurl");// No I18N
		paramsList.add("logouturl");// No I18N
		paramsList.add("algorithm");// No I18N
		paramsList.add("name_id_format");// No I18N
		checkSamlCssInCustomizedLoginPage();
	}
    /**
     * Shared instance returned by getInstance; it may be a subclass, which is why the calls that
     * go through getInstance() reach any overrides.
     */
    protected static SDPSamlUtil INSTANCE = null;
    
    /**
     * Asks ServiceDeskUtil for a configured "SAMLUtil" instance first and falls back to this base
     * class when that lookup fails or yields null, so INSTANCE is never left null.
     */
    static
    {
    	try{
    		INSTANCE = (SDPSamlUtil) ServiceDeskUtil.getUtilClassInstance("SAMLUtil",null);
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
        if (INSTANCE == null) {
            INSTANCE = new SDPSamlUtil();
        }
    }
    
    /**
     * Runs while the class is still initializing, so the help links are already switched before
     * anyone can call getInstance; failures only print a trace and keep the default links.
     */
    protected SDPSamlUtil() {
        try{
            logger.log(Level.INFO,"Inside sdpsamlutil constructor"); //No I18N
            // On asset builds only troubleshoot and customLoginTroubleshoot are swapped;
            // newUserLoginTroubleshoot keeps its value.
            if(ServiceDeskUtil.getInstance().isAssetBuild()){
                logger.log(Level.FINE,"Initializing asset build link"); //No I18N
                troubleshoot = "https://assets.product.example/help/saml-authentication.html#troubleshoot";
                customLoginTroubleshoot = "https://assets.product.example/help/saml-authentication.html#misalign";
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    public static SDPSamlUtil getInstance()
    {
    	return INSTANCE;
    }
    
    /**
     * Filled once from the static block; keys are column names or section names, values are
     * resource keys.
     */
    private static void loadFieldNameVsI18nMap()
	{
	    fieldNameVsI18NMap.put("SSO_URL", "saml.loginurl");  // No I18N
	    fieldNameVsI18NMap.put("SLO_URL", "saml.logouturl");  // No I18N
	    fieldNameVsI18NMap.put("ALGORITHM", "saml.algorithm");  // No I18N
	    fieldNameVsI18NMap.put("IDPCERTIFICATE", "saml.certificate");  // No I18N
		fieldNameVsI18NMap.put("ACS_URL", "saml.acsurl");  // No I18N
		fieldNameVsI18NMap.put("SLS_URL", "saml.slsurl");  // No I18N
		fieldNameVsI18NMap.put("NAME_ID_FORMAT", "saml.nameidformat");  // No I18N
		fieldNameVsI18NMap.put("SPCERTIFICATE", "saml.certfile");  // No I18N
		fieldNameVsI18NMap.put("samlidp", "saml.samlidp.conf");  // No I18N
		fieldNameVsI18NMap.put("samlsp", "saml.samlsp.conf");  // No I18N
		fieldNameVsI18NMap.put(SAMLENTITY, "saml.title");  // No I18N
		fieldNameVsI18NMap.put("hide_login_form", "loginform.collapse");  //No I18N
	    fieldNameVsI18NMap.put("samlspcer", "saml.samlsp.cer.conf");  // No I18N
	}

	/**
	 * Builds the settings-page JSON: troubleshoot link, optional infoMessages, enabled flag,
	 * hide_login_form, and the samlsp/samlidp sections when their rows exist.
	 */
	public JSONObject getSamlProperties(SDResourceBundle bnd, Long spId)
	{
	    logger.log(Level.INFO,"Going to get SAML properties");
	    JSONObject samlObj = new JSONObject();
        samlObj.put("troubleshoot",troubleshoot); //No I18N
	    // Must run before getInfoWarningMessages: it may rewrite the SP URLs and raise the
	    // one-shot flags that the next call reports and clears.
	    updateCorrectSPDetails();
	    JSONObject infoMessages = getInfoWarningMessages();
	    if(infoMessages.length() > 0){
	        samlObj.put("infoMessages", infoMessages);  // No I18N
	    }
		// Either section comes back null when its row is missing or the lookup fails, and is then
		// left out of the JSON rather than sent as null.
		JSONObject samlSP = getSPProperties(bnd, spId);
		JSONObject samlIDP = getIDPProperties(spId);
	    boolean samlEnabled = false;
		try
		{
		    // A failure here is logged and reported as enabled=false instead of failing the whole
		    // response.
		    samlEnabled = SamlUtil.isSamlEnabled();
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		    logger.log(Level.SEVERE, "Exception while trying to get saml status");
		}
		samlObj.put("enabled", samlEnabled);
		try
		{
		    String hideLoginForm=GlobalConfigUtil.getInstance().getGlobalConfigValue("COLLAPSE_LOGIN_FORM", "LOGIN_FORM");
		    samlObj.put("hide_login_form", Boolean.parseBoolean(hideLoginForm));
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		    logger.log(Level.SEVERE, "Exception while trying to get COLLAPSE_LOGIN_FORM");
		}
		if(samlSP != null)
		{
			samlObj.put("samlsp", samlSP);
		}
		if(samlIDP != null)
		{
			samlObj.put("samlidp", samlIDP);
		}
		logger.log(Level.FINE,"Saml Properties json :::"+samlObj);
		return samlObj;
	}

	/**
	 * Collects warning and info entries, each an object with a message and optionally a link
	 * {name, url}. The keys are added only at the end, so any exception returns an empty object.
	 */
	public JSONObject getInfoWarningMessages(){
	    JSONObject infoWarningObj = new JSONObject();
	    JSONArray warning = new JSONArray();
	    JSONArray info = new JSONArray();
	    try
	    {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			// The ACS change warning takes precedence; when both flags are set only the first
			// message appears, yet both flags are cleared below.
			if(acsurl_changed){
	            JSONObject jsonObject = new JSONObject();
	            jsonObject.put("message", bnd.getString("saml.sp.warning")); // No I18N
	            warning.put(jsonObject);
	        }
			else if(changeFromSSP){
	            JSONObject jsonObject = new JSONObject();
	            jsonObject.put("message", bnd.getString("saml.sp.ssp.warning")); // No I18N
	            warning.put(jsonObject);
	        }
			// Clearing here makes each flag produce at most one warning. If building the resource
			// bundle fails first, the flags survive for a later call.
			acsurl_changed = false;
			changeFromSSP = false;
			if (SDDataManager.getInstance().isDemoBuild())
			{
	            JSONObject jsonObject = new JSONObject();
	            jsonObject.put("message", bnd.getString("saml.enable.demo")); // No I18N
	            info.put(jsonObject);
	        }
			if (SamlUtil.isSamlEnabled())
			{
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()){
					JSONObject jsonObject = new JSONObject();
		            jsonObject.put("message", bnd.getString("saml.dynamic.message")); // No I18N
		            JSONObject link = new JSONObject();
		            link.put("name", bnd.getString("sdp.admin.dcconfig.tools.knowmore"));
		            link.put("url", newUserLoginTroubleshoot);
		            jsonObject.put("link",link);
		            warning.put(jsonObject);
				}
				if (!(hasSamlCssExists()))
				{
					JSONObject jsonObject = new JSONObject();
		            jsonObject.put("message",bnd.getString("saml.logincustom.message")); // No I18N
		            JSONObject link = new JSONObject();
		            link.put("name", bnd.getString("sdp.admin.dcconfig.tools.knowmore"));
		            link.put("url", customLoginTroubleshoot);
		            jsonObject.put("link",link);
					warning.put(jsonObject);
				}
		    }
		    // Warns when the global SSO STATUS value is the string "true"; any other value,
		    // including null, adds nothing.
		    if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("STATUS","SSO")))
			{
		        JSONObject jsonObject = new JSONObject();
	            jsonObject.put("message", bnd.getString("ntlm.eol.samlpage.info", new Object[]{"/SetUpWizard.do?forwardTo=activeDirectory"})); // No I18N
	            warning.put(jsonObject);
		    }
		    // Empty arrays are omitted, so callers can test infoMessages.length() to see whether
		    // anything needs showing.
		    if(warning.length() > 0){
		        infoWarningObj.put("warning", warning);  // No I18N
		    }
		    if(info.length() > 0){
		        infoWarningObj.put("info", info);  // No I18N
		    }
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		}
	    return infoWarningObj;
	}
	
	/**
	 * Overridable hook for the login-page CSS check; the base version returns the flag computed at
	 * class load.
	 */
	protected boolean hasSamlCssExists(){
		return saml_css_exists;
	}
	
	public JSONObject getSPProperties(SDResourceBundle bnd) {
		return getSPProperties(bnd, null);
	}
	
	/**
	 * Returns null when the SAMLSP lookup is empty, has no row, or throws. Each field is wrapped
	 * as {value} (and optional link), and null columns become the string "null" through
	 * String.valueOf.
	 */
	public JSONObject getSPProperties(SDResourceBundle bnd, Long mappingId)
	{
	    logger.log(Level.INFO,"Going to get SP properties {0}",mappingId);
	    JSONObject samlSP = null;
		try
		{
		    
			Criteria idCrit = getSPCriteria(mappingId);
			DataObject samlDO = DataAccessUtil.getInstance().get("SAMLSP", idCrit);
			// getSPCriteria returns null in the base class, so the lookup passes no criteria
			// unless a subclass supplies them.
			if (!samlDO.isEmpty())
			{
				Row spRow = samlDO.getRow("SAMLSP");
				if (spRow != null)
				{
					samlSP = new JSONObject();
			        JSONObject entity = new JSONObject();
			        entity.put("value", String.valueOf(spRow.get("ENTITY_ID")));  // No I18N
			        samlSP.put("entityid",entity);  // No I18N
			        JSONObject acs = new JSONObject();
			        acs.put("value", String.valueOf(spRow.get("ACS_URL")));  // No I18N
			        samlSP.put("acs_url", acs);  // No I18N
			        JSONObject sls = new JSONObject();
			        sls.put("value", String.valueOf(spRow.get("SLS_URL")));  // No I18N
			        samlSP.put("sls_url", sls);  // No I18N
			        JSONObject meta = new JSONObject();
			        JSONObject cer = new JSONObject();
			        // The certificate check runs its own SAMLSP lookup with no criteria, not the
			        // row selected by mappingId. The metadata link is offered only when a
			        // certificate exists.
			        if (Boolean.parseBoolean(checkForCertificateExists(null)))
			        {
			            cer.put("value", SP_CERTIFICATE_FILE);  // No I18N
						cer.put("link", GET_CERTIFICATE_LINK); // No I18N
			            meta.put("value",SP_METADATA_FILE);  // No I18N
			            meta.put("link",getSPMetaDataLink(mappingId));  // No I18N
			        }
						else
						{
			            cer.put("value", bnd.getString("saml.certificate.generate"));  // No I18N
			            cer.put("link", GENERATE_CERTIFICATE_LINK);  // No I18N
			            meta.put("value", bnd.getString("saml.meta.generate.msg"));  // No I18N
			        }
			        samlSP.put("spcertificate",cer);  // No I18N
			        samlSP.put("metadata",meta);  // No I18N
				}
			}
			logger.log(Level.FINE,"SP properties are ::"+samlSP);
			return samlSP;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.SEVERE, "Exception occured while getting details about SP");
			return null;
		}
	}
    
	/**
	 * Hook for the metadata download path; the base version ignores mappingID and returns the
	 * fixed servlet path.
	 */
	protected String getSPMetaDataLink(Long mappingID){
		return SPMETASERVLET;
	}
	
	/**
	 * Base version never allows creating users by email; subclasses may override.
	 */
	public boolean canCreateUserForEmail() {
		return false;
	}

	/**
	 * Hook for selecting the SAMLSP row; returning null means lookups pass no criteria.
	 */
	protected Criteria getSPCriteria(Long mappingId) throws Exception {
		return null;
	}
	
	public JSONObject getIDPProperties(Long mappingId) {
		return getIDPProperties(mappingId, true);
	}
	
	/**
	 * Reads one SAMLIDP row into flat JSON, with the certificate replaced by its parsed issuer,
	 * subject and serial. ismappingid tells getIDPCriteria how to read id: addIdP passes the row's
	 * own ID with false. Null is returned on an empty result or any exception.
	 */
	private JSONObject getIDPProperties(Long id, boolean ismappingid)
	{
	    logger.log(Level.INFO,"Going to get IDP properties");
	    JSONObject samlIDP = null;
		try
		{
		    // The base getIDPCriteria returns null, so the id is not used unless a subclass
		    // overrides it.
		    Criteria idCrit = getIDPCriteria(id, ismappingid);
			DataObject samlDO = DataAccessUtil.getInstance().get("SAMLIDP", idCrit);
			if (!samlDO.isEmpty())
			{
				Row idpRow = samlDO.getRow("SAMLIDP");
				if (idpRow != null)
				{
				    samlIDP = new JSONObject();
				    samlIDP.put("id", String.valueOf(idpRow.get("ID"))); //No I18N
				    samlIDP.put("login_url", String.valueOf(idpRow.get("SSO_URL")));  // No I18N
				    samlIDP.put("logout_url", String.valueOf(idpRow.get("SLO_URL")));  // No I18N
				    samlIDP.put("algorithm", String.valueOf(idpRow.get("ALGORITHM")));  // No I18N
				    // A missing certificate becomes the string "null", which fails to parse and
				    // yields "-" for all three attributes.
				    samlIDP.put("certificate", getCertificateAttributes(String.valueOf(idpRow.get("CERTIFICATE"))));  // No I18N
				    samlIDP.put("name_id_format", String.valueOf(idpRow.get("NAME_ID_FORMAT")));  // No I18N
				}
			}
			logger.log(Level.FINE,"idp properties are ::"+samlIDP);
			return samlIDP;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.SEVERE,"Exception while getting details about IDP");
			return null;
		}
	}

	protected Criteria getIDPCriteria(Long mappingId, boolean ismappingid) throws Exception {
		return null;
	}

	/**
	 * Parses a PEM or DER X.509 certificate held in a string and returns issuer, subject and
	 * serialNumber. Any failure, including null input, leaves every field as "-" instead of
	 * throwing.
	 */
	private JSONObject getCertificateAttributes(String certiString)
	{
	    logger.log(Level.INFO,"Going to get certificate attributes");
	    JSONObject certificateattributes = new JSONObject();
	    String issuer = "-"; //No I18N
	    String subject = "-"; //No I18N
	    String serialNumber = "-"; //No I18N
		try
		{
		    // The text is fed to CertificateFactory as UTF-8 bytes, which is how PEM text stored
		    // by addIdP and saveCertificate is read back.
		    InputStream inStream = new ByteArrayInputStream(certiString.getBytes(StandardCharsets.UTF_8));
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
		    issuer = cert.getIssuerDN().toString(); 
		    subject = cert.getSubjectDN().toString();
		    serialNumber = String.valueOf(cert.getSerialNumber());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    certificateattributes.put("issuer",issuer); // No I18N
	    certificateattributes.put("subject",subject); // No I18N
	    certificateattributes.put("serialNumber",serialNumber); // No I18N
		logger.log(Level.FINE,"certificate attributes ::"+certificateattributes);
		return certificateattributes;
	}
	
	private void updateCorrectSPDetails() 
	{
		updateCorrectSPDetails(null, null);
	}

	/**
	 * Exact, case-sensitive comparison; url1 is never null here because callers pass
	 * String.valueOf of the column. Protected so subclasses can compare URLs more loosely.
	 */
	protected boolean compareUrls(String url1, String url2) 
	{
		boolean result = url1.equals(url2);
		logger.info("compare returns :"+(result));
		return result;
	}

	/**
	 * Rebuilds the expected ACS and SLS URLs from currentAliasUrl, or from the web URL when it is
	 * null, and compares only the stored ACS_URL. On a mismatch it rewrites both URLs, disables
	 * SAML, clears the SP certificate, raises the warning flag that matches from, and records an
	 * audit entry.
	 */
	public void updateCorrectSPDetails(String currentAliasUrl, String from) 
	{
		logger.log(Level.INFO,"Going to correct SP details -> from :: "+from);
		try {
			String webURL = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), currentAliasUrl != null ? currentAliasUrl : ServiceDeskUtil.getInstance().getSDWebUrl());
			String currentACSURL = webURL+"/"+ACSURL; // No I18N
			String currentSLSURL = webURL+"/"+SLSURL; // No I18N
			DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP",null); 
			if (!spDO.isEmpty())
			{
				HashMap<String,Object> paramMap = new HashMap<String,Object>();
				Row sprow = spDO.getRow("SAMLSP");
				if(sprow != null)
				{
					// The SLS URL is never compared; it is rewritten only when the ACS URL
					// differs.
					if(!compareUrls(String.valueOf(sprow.get("ACS_URL")),currentACSURL))
					{
					    // The clone is taken before updateACSSLSUrl changes the row, because the
					    // audit reads the old ACS_URL and SLS_URL from oldDO.
					    DataObject oldDO = (DataObject)spDO.clone();
					    paramMap.put("table", "SAMLSP");
					    paramMap.put("ACS_URL", currentACSURL);
					    paramMap.put("SLS_URL", currentSLSURL);
						updateACSSLSUrl(spDO, currentACSURL, currentSLSURL);
						// Once the URLs change, SAML is switched off, so an admin must re-enable
						// it after the IdP has been updated.
						disableSaml();
						// The stored SP certificate and key are also dropped, so a new certificate
						// has to be generated before validateSaml will pass again.
						clearSPCertificate();
						// "SSP" selects the other warning text; any other value, including null,
						// raises acsurl_changed.
						if("SSP".equals(from)){
						    changeFromSSP = true;
						}else{
						    acsurl_changed = true;
						}
						// No operation is given and oldDO contains SAMLSP, so the audit treats
						// this as an edit and diffs ACS_URL and SLS_URL.
						populateAuditHistoryForSamlConfig(SAMLENTITY, oldDO, paramMap);
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occured in updateCorrectSPDetails() method in samlUtil");
		}
	}

	/**
	 * Protected so subclasses can change how the URLs are persisted; the base version edits the
	 * SAMLSP row of spDO and saves it through ResourcesUtil.
	 */
	protected void updateACSSLSUrl(DataObject spDO, String currentACSURL, String currentSLSURL) throws Exception {
		Row sprow;
		sprow = spDO.getRow("SAMLSP");
		logger.log(Level.INFO,"Going to update ACS URL in DB as the current URL and the acs url in DB mismatches");
		logger.log(Level.INFO,"ACS_URL ::"+currentACSURL);
		logger.log(Level.INFO,"ACS_URL in db ::"+sprow.get("ACS_URL"));
		sprow.set("ACS_URL",currentACSURL);
		sprow.set("SLS_URL",currentSLSURL);
		spDO.updateRow(sprow);
		ResourcesUtil.getInstance().update(spDO);
	}

	/**
	 * Clears CERTIFICATE and PRIVATE_KEY together, so a key never outlives its certificate. It
	 * does nothing when there is no SP row or no certificate, and exceptions are only printed.
	 */
	protected void clearSPCertificate() 
	{
		logger.log(Level.INFO,"Going to clear SP certificate");
    	try
		{
			DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP",null);
			if (spDO.isEmpty())
			{
				return;
			}
			HashMap<String,Object> paramMap = new HashMap<String,Object>();
			paramMap.put("table", "SAMLSP");
			Row sprow = spDO.getRow("SAMLSP");
			if(sprow == null)
			{
			    return;
			}
			// String.valueOf turns a null column into "null", which checkIsNullOrEmpty counts as
			// empty.
			if(!checkIsNullOrEmpty(null, String.valueOf(sprow.get("CERTIFICATE"))))
			{
			    DataObject oldDO = (DataObject)spDO.clone();
			    // Putting SPCERTIFICATE with a null value makes the audit record the old issuer
			    // against null.
			    sprow.set("CERTIFICATE",null);
			    sprow.set("PRIVATE_KEY",null);
			    paramMap.put("SPCERTIFICATE", null);
			    spDO.updateRow(sprow);
			    ResourcesUtil.getInstance().update(spDO);
				logger.log(Level.INFO,"SP certificate file cleared");
				populateAuditHistoryForSamlConfig(SAMLENTITY, oldDO, paramMap);
			}
			else
			{
			    logger.log(Level.INFO,"Certificate file doesn't exist");
			    return;
			}

		}catch(Exception ex)
		{
		    ex.printStackTrace();
		}
	}
	/**
	 * This method will return the certificate content if the getCertificateContent is not null.
	 * Else will return the string of certificateExists.
	 * @param getCertificateContent
	 * @return String
	 */
	public String checkForCertificateExists(String getCertificateContent, HttpServletRequest request){
		// The id from getIdFromRequest is not used; the check below runs the same lookup as the
		// one-argument form.
		getIdFromRequest(request);
		return checkForCertificateExists(getCertificateContent);
	}
	
	/**
	 * This method will return the certificate content if the getCertificateContent is not null.
	 * Else will return the string of certificateExists.
	 * @param getCertificateContent
	 * @return String
	 */
	public String checkForCertificateExists(String getCertificateContent)
	{
	    // In existence mode (null argument) the result is "true" or "false"; otherwise it is the
	    // certificate text or "". Any value other than null only selects the content mode.
	    logger.log(Level.INFO,"Going to check SP certificate exists or not");	
		String certificateExists = "false";
		String certiString = "";
		try
		{
		    DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP",null);
		    if(!spDO.isEmpty())
			{	    	
		    	Row spRow = spDO.getRow("SAMLSP");
				if(spRow != null)
				{
				    certiString = String.valueOf(spRow.get("CERTIFICATE"));
				    // A null column arrives as "null" and is treated as missing.
				    if(!checkIsNullOrEmpty(null, certiString))
					{
				        certificateExists = "true";	
				        logger.log(Level.INFO,"certificate file exists in DB");
					}
		    	}
		    }
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		    // A failed lookup returns "" in both modes; Boolean.parseBoolean("") is false, so
		    // callers checking existence treat it as no certificate.
		    return "";
		}
		if(getCertificateContent == null)
		{
	    	return certificateExists;
    	}
		else
		{
			if(Boolean.parseBoolean(certificateExists))
			{
	    		return certiString;
	    	}
	    	else
	    	{
	    		return "";
	    	}
    	}
	}

	public void generateCertificate() throws Exception {
		generateCertificate(null);
	}
	
	/**
	 * Creates a 2048-bit RSA key pair and a self-signed X.509 certificate whose CN is the host
	 * part of the web URL, then stores both through saveCertificate for the SP row chosen by id.
	 */
	public void generateCertificate(Long id) throws Exception
	{
		logger.log(Level.INFO,"Going to generate certificate");
		// 10*365*24*60*60 = 315,360,000 still fits in an int; the final 1000L makes the product a
		// long, 315,360,000,000 ms, or ten 365-day years.
		long validity = 10*365*24*60*60*1000L;
		long oneDay = 24 * 60 * 60 * 1000L;
		// Validity starts one day in the past, so the certificate is already valid for peers whose
		// clocks lag by less than a day.
		Date validityBeginDate = new Date(System.currentTimeMillis() - oneDay);
		Date validityEndDate = new Date(System.currentTimeMillis() + validity);
		Base64 encoder = new Base64();
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		logger.log(Level.INFO,"Generated keypair");
		byte[] pribyte = keyPair.getPrivate().getEncoded();
		// The private key is stored as Base64 of its standard encoded form. The no-argument
		// commons-codec Base64 does not insert line breaks.
		String privateString = new String(encoder.encode(pribyte));
		// 64 random bits give a non-negative serial number below 2^64.
		BigInteger serialNumber = new BigInteger(64, new SecureRandom());

		String webUrl=ServiceDeskUtil.getInstance().getSDWebUrl();
		// Example: "host:8080/x" gives CN=host; without a colon the whole web URL, including any
		// path, becomes the CN.
		String cn = webUrl.contains(":") ? webUrl.substring(0, webUrl.indexOf(":")) : webUrl;

		X500Name name = new X500Name("CN="+cn);
		// The Bouncy Castle provider must be registered before setProvider("BC") below; adding it
		// again on a later call leaves it installed only once.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        
		AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
		AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
		SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

		ContentSigner contentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded()));
		// The same name is used as issuer and subject, which makes the certificate self-signed.
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, serialNumber, validityBeginDate, validityEndDate,name, subPubKeyInfo);
		X509CertificateHolder holder = builder.build(contentSigner);

		X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
		logger.log(Level.INFO,"Generated certificate");
		byte[] csrCert = cert.getEncoded();
		String pemCert = new String(encoder.encode(csrCert));
		// The PEM body is a single Base64 line between the markers; getCertificateAttributes can
		// read it back because CertificateFactory accepts this form.
		String pemCertString = "-----BEGIN CERTIFICATE-----\n" + pemCert +"\n-----END CERTIFICATE-----";
		saveCertificate(id, pemCertString, privateString);
	}

	/**
	 * Writes the certificate and key into the SP row selected by getSPCriteria(id) and logs an
	 * "add" audit entry carrying the issuer. Nothing happens when the result has no SAMLSP table,
	 * and an exception is thrown when the table is present without a row.
	 */
	protected void saveCertificate(Long id, String pemCertString, String privateString) throws Exception {
		DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", getSPCriteria(id));
		if (spDO.containsTable("SAMLSP")) // No I18N
		{
			Row sp = spDO.getFirstRow("SAMLSP"); // No I18N
			if (sp == null) {
				logger.log(Level.SEVERE,
						"No SAMLSP row found in DataBase. Hence, couldn't add the generated certificate");
				throw new Exception("No SAMLSP row found in DataBase");
			}

			sp.set("CERTIFICATE", pemCertString);
			sp.set("PRIVATE_KEY", privateString);
			spDO.updateRow(sp);
			ResourcesUtil.getInstance().update(spDO);
			logger.log(Level.INFO, "Updated certificate values in Database");
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("table", "SAMLSP");
			JSONObject historyJSON = new JSONObject();
			historyJSON.put("newEntry", "samlspcer");
			// Parsing the PEM just built gives the issuer for the audit entry, which is the same
			// "CN=<host>" name used when generating it.
			historyJSON.put("SPCERTIFICATE", "Issuer : " + getCertificateAttributes(pemCertString).get("issuer"));
			paramMap.put("addedValue", historyJSON);
			paramMap.put("operation", "add");
			populateAuditHistoryForSamlConfig(SAMLENTITY, null, paramMap);
		}
	}

    /**
     * Throws a ServiceDeskException with the localized "certificate invalid" text when the string
     * is null, empty, "null" or not a parseable X.509 certificate; otherwise it returns quietly.
     */
    private void checkCertificateString(String certificateString) throws Exception
    {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    	boolean isValidCert = false;
		if(!checkIsNullOrEmpty(null, certificateString))
        {
            InputStream stream = new ByteArrayInputStream(certificateString.getBytes(StandardCharsets.UTF_8));
            int available = stream.available();
		    if(available > 0)
    		{
    		    byte[] b = new byte[available];
    		    stream.read(b);
    		    ByteArrayInputStream bis = new ByteArrayInputStream(b);
    		    try
				{
    		        // mark and reset only rewind the in-memory copy; the result comes from
    		        // isValidCertificate.
    		        bis.mark(bis.available());
    		        isValidCert = isValidCertificate(bis);
				    bis.reset();
				}catch(Exception ex)
				{
				    ex.printStackTrace();
				}
    		    finally
				{
					stream.close();
				    bis.close();
				}
    		}
        }
        // Parse errors are swallowed above, so every failure reaches this single localized
        // exception.
        if(!isValidCert){
    	throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
        }
    }
  
    /**
     * Adds or updates the IdP from a multipart request: certificate upload, then required-field,
     * URL, algorithm and name_id_format checks, then save, audit and reload. Validation failures
     * throw ServiceDeskException with localized text. A failed initial lookup writes the failure
     * response itself and returns null.
     */
    @SuppressWarnings("finally")
	public JSONObject addIdP(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
	SDResourceBundle bnd = new SDResourceBundle(request);

	JSONObject idp = new JSONObject();
	DataObject idpDO;
	boolean isadd = false;
	try {
	    Long id = null;
	    // A non-numeric id makes new Long throw, which lands in the catch below and produces the
	    // failure response.
	    if (request.getParameter("id") != null) {
		id = new Long(request.getParameter("id"));
	    }
	    idpDO = DataAccessUtil.getInstance().get("SAMLIDP", this.getIDPCriteria(id, true));
	    // No existing IDP row means this call adds one, which makes the certificate upload
	    // mandatory.
	    if (idpDO.isEmpty()) {
		isadd = true;
	    }
	} catch (Exception ex) {
	    idp.put("status", "failure");
	    idp.put("message", bnd.getString("saml.idp.update.failure") + ". " + bnd.getString("common.referlogs"));
	    SamlAction.writeResponse(response, idp);
	    ex.printStackTrace();
	    logger.log(Level.SEVERE, "Exception in addIDP method.");
	    return null;
	}
	HashMap<String, Object> idpNewValueMap = new HashMap<String, Object>();
	idpNewValueMap.put("table", "SAMLIDP");
	HashMap<String, Object> spNewValueMap = new HashMap<String, Object>();
	spNewValueMap.put("table", "SAMLSP");
	String certificateString = null;
	boolean certificateUpdate = false;
	// The clone keeps the pre-edit values for the audit diff before the row is changed.
	DataObject oldIdpDO = (DataObject) idpDO.clone();
	ArrayList<UploadedFileItem> uploadedFileItems = new ArrayList<UploadedFileItem>();
	try {
	    uploadedFileItems = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	// On an edit the upload is optional; the stored certificate is kept when no file is sent.
	if (isadd) {
	    if (uploadedFileItems.isEmpty()) {
		throw new ServiceDeskException(bnd.getString("saml.certificate.mandate"));
	    }
	}
	if (!uploadedFileItems.isEmpty()) {
	    // Only the first uploaded item is read, and it must come from the certificateFile field.
	    UploadedFileItem fileItem = uploadedFileItems.get(0);
	    if (!"certificateFile".equals(fileItem.getFieldName())) {
		throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
	    }
	    if (fileItem.getException() != null) {
		throw new ServiceDeskException(bnd.getString("saml.certificate.invalid"));
	    }
	    DiskFileItem certificateFile = fileItem.getDiskFileItem();
	    if (certificateFile != null) {
		InputStream is = certificateFile.getInputStream();
		int available = is.available();
		if (available > 0) {
		    byte[] b = new byte[available];
		    is.read(b);
		    certificateString = new String(b, StandardCharsets.UTF_8);
		    // Files without a PEM header are parsed as DER and re-encoded as PEM, so only PEM text
		    // is stored. A DER file that does not parse throws here rather than through
		    // checkCertificateString.
		    if (!certificateString.contains("BEGIN CERTIFICATE")) {
			// DER-encoded upload: convert to PEM
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			bis.mark(bis.available());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate c = cf.generateCertificate(bis);
			StringWriter sw = new StringWriter();
			try {
			    sw.write("-----BEGIN CERTIFICATE-----\n"); // No I18N
			    // The regex adds a newline after every 64 characters: a 1,000-character Base64
			    // body becomes 15 full lines plus one of 40 characters.
			    sw.write(
				    DatatypeConverter.printBase64Binary(c.getEncoded()).replaceAll("(.{64})", "$1\n"));
			    sw.write("\n-----END CERTIFICATE-----\n"); // No I18N
			} catch (CertificateEncodingException e) {
			    e.printStackTrace();
			}
			certificateString = sw.toString();
		    }
		    // Even PEM uploads are parsed, so an invalid certificate is rejected before anything
		    // is saved.
		    checkCertificateString(certificateString);
		    certificateUpdate = true;
		}
	    }
	}

	// Request mode: true when loginurl, algorithm or name_id_format is missing or empty.
	if (checkIsNullOrEmpty(request, null)) {
	    throw new ServiceDeskException(bnd.getString("saml.idp.mandate"));
	}
	String login_url = request.getParameter("loginurl");
	String logout_url = request.getParameter("logouturl");
	String algorithm = request.getParameter("algorithm");
	String nameIdFormat = request.getParameter("name_id_format");

	logger.log(Level.FINE, "Submitted values of login_url, logout_url and algo are ::" + login_url + ":: "
		+ logout_url + ":: " + algorithm); // No I18N
	URL loginURL;
	// The login URL must pass both the URL and URI parsers; loginURL is kept for its host, which
	// is stored as DOMAIN.
	try {
	    loginURL = new URL(login_url);
	    loginURL.toURI();
	} catch (Exception ex) {

	    logger.log(Level.SEVERE, "Given login url is not valid"); // No I18N
	    logger.log(Level.FINE, "Login URL :: " + login_url); // No I18N
	    throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[] { bnd.getString("saml.loginurl") }));
	}
	try {

	    // The logout URL is optional and is checked only when non-empty; an empty value is still
	    // stored as given.
	    if (logout_url != null && !logout_url.isEmpty()) {
		URL logoutURL = new URL(logout_url);
		logoutURL.toURI();
	    }
	} catch (Exception ex) {
	    logger.log(Level.SEVERE, "Given logout url is not valid"); // No I18N
	    logger.log(Level.FINE, "Logout URL :: " + logout_url); // No I18N
	    throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[] { bnd.getString("saml.logouturl") }));
	}
	// A null algorithm is caught by the required-field check above, so only values outside the
	// list reach this branch.
	if (!algo.contains(algorithm)) {
	    logger.log(Level.SEVERE, "Given algorithm is not valid"); // No I18N
	    logger.log(Level.FINE, "Algorithm :: " + algorithm); // No I18N
	    throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[] { bnd.getString("saml.algorithm") }));
	}
	// name_id_format must be one of the four URN keys, compared exactly.
	if (!nameIdFormats.containsKey(nameIdFormat)) {
	    logger.log(Level.SEVERE, "Given name_id_format is not valid"); // No I18N
	    logger.log(Level.FINE, "name_id_format :: " + nameIdFormat); // No I18N
	    throw new ServiceDeskException(bnd.getString("common.invalid.field.error.msg", new String[] { bnd.getString("saml.nameidformat") }));
	}
	// New rows are created with ENABLED and SIGNED set to true. The whole history payload goes
	// under addedValue, so the audit logs it as an "add".
	if (isadd) {
	    logger.log(Level.INFO, "Going to add idp details"); // No I18N
	    JSONObject addHistoryJSON = new JSONObject();
	    addHistoryJSON.put("newEntry", "samlidp");
	    Row addIDP = new Row("SAMLIDP");
	    addIDP.set("DOMAIN", loginURL.getHost());
	    addIDP.set("SSO_URL", login_url);
	    addHistoryJSON.put("SSO_URL", login_url);
	    addIDP.set("SLO_URL", logout_url);
	    addHistoryJSON.put("SLO_URL", logout_url);
	    addIDP.set("ALGORITHM", algorithm);
	    addHistoryJSON.put("ALGORITHM", algorithm);
	    addIDP.set("CERTIFICATE", certificateString);
	    addHistoryJSON.put("IDPCERTIFICATE", "Issuer : " + getCertificateAttributes(certificateString).get("issuer")); // No I18N
	    // Edits also force ENABLED and SIGNED back to true, whatever they held before.
	    addIDP.set("ENABLED", true);
	    addIDP.set("SIGNED", true);
	    addIDP.set("NAME_ID_FORMAT", nameIdFormat);
	    idpDO.addRow(addIDP);
	    idpNewValueMap.put("addedValue", addHistoryJSON); // No I18N
	} else {
	    logger.log(Level.INFO, "Going to update idp details"); // No I18N
	    Row addIDP = idpDO.getRow("SAMLIDP");
	    // The IDPCERTIFICATE entry is recorded only when a new certificate was uploaded; the audit
	    // compares it by issuer.
	    if (certificateUpdate) {
		addIDP.set("CERTIFICATE", certificateString);
		idpNewValueMap.put("IDPCERTIFICATE", "Issuer : " + getCertificateAttributes(certificateString).get("issuer")); // No I18N
	    }
	    addIDP.set("SSO_URL", login_url);
	    addIDP.set("DOMAIN", loginURL.getHost());
	    idpNewValueMap.put("SSO_URL", login_url);
	    addIDP.set("SLO_URL", logout_url);
	    idpNewValueMap.put("SLO_URL", logout_url);
	    addIDP.set("ALGORITHM", algorithm);
	    idpNewValueMap.put("ALGORITHM", algorithm);
	    addIDP.set("NAME_ID_FORMAT", nameIdFormat);
	    idpNewValueMap.put("NAME_ID_FORMAT", nameIdFormat);
	    addIDP.set("ENABLED", true);
	    addIDP.set("SIGNED", true);
	    idpDO.updateRow(addIDP);
	}
	// A failed save is reported as a localized database error; the audit runs only after the
	// update succeeds.
	try {
	    ResourcesUtil.getInstance().update(idpDO);
	    populateAuditHistoryForSamlConfig(SAMLENTITY, oldIdpDO, idpNewValueMap);
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new ServiceDeskException( bnd.getString("saml.idp.db.error"));
	}
	// The in-memory SAML settings are reloaded so the change takes effect without a restart.
	SamlUtil.loadSamlProperties();
	// The stored row's own ID is passed with ismappingid=false so the response reflects what was
	// just saved.
	JSONObject idpProperties =  getIDPProperties((Long)idpDO.getFirstRow("SAMLIDP").get("ID"),false);
	if(idpProperties != null){
	    idpProperties.put("status", "success");
	    if (isadd) {
		idpProperties.put("message",
			bnd.getString("sdp.admin.common.add.success", new String[] { bnd.getString("saml.idp") }));
	    } else {
		idpProperties.put("message", bnd.getString("sdp.admin.common.save.success",
			new String[] { bnd.getString("saml.idp") }));
	    }
	    idpProperties.put("name_id_format", nameIdFormat);
	    return idpProperties;
	}else{
	    logger.log(Level.SEVERE,"samlIDP is null");
	    throw new Exception("samlIDP is null");
	}
    }
    
    /**
     * Two modes: with a request it checks the required IdP form fields and ignores parameter;
     * without one it tests parameter itself. Any exception counts as empty.
     */
    @SuppressWarnings("finally")
	private boolean checkIsNullOrEmpty(HttpServletRequest request, String parameter)
    {
		logger.log(Level.FINE,"Going to check isNullOrEmpty for string ::"+parameter); // No I18N
		try{    
		    // String mode treats null, "" and the literal "null" as empty, because String.valueOf
		    // of a null column yields "null".
		    if(request != null)
			{
				for (String param : paramsList)
				{
				    // logouturl is skipped so it stays optional even though it is in paramsList.
				    if (param.equals("logouturl"))
				    {
						continue;
					}
					param=request.getParameter(param);
				    if (param == null || "".equals(param))
					{
				    	return true;
					}
				}
			}
		    else if(parameter == null || "".equals(parameter) || "null".equals(parameter))
			{
				return true;
			}
		    return false;
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		    return true;
		}
		
    }
	
    /**
     * Only checks that the stream parses as an X.509 certificate; dates, issuer and chain are not
     * examined.
     */
    private static boolean isValidCertificate(InputStream is)
    {
		boolean isValid = true;
		try {			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cf.generateCertificate(is);	
		} catch (Exception ex) {
		    ex.printStackTrace();
		    isValid = false;
		}
		return isValid;
	}

    /**
     * The request is not used in the base version; subclasses may use it to select settings.
     */
    public boolean isSAMLEnabled(HttpServletRequest request) throws Exception{
    	return SamlUtil.isSamlEnabled();
    }
    
    /**
     * Returns the request servlet path only while SAML is enabled, and null otherwise; accountId
     * is not used here.
     */
    public String getSamlRequestUrl(Long accountId)throws Exception{
    	if(SamlUtil.isSamlEnabled()){
    		return "/SamlRequestServlet"; // No I18N
    	}
    	else
    	{
    		return null;
    	}
    }
	
	/**
	 * Switches AUTH_MODE to SAML after validateSaml passes and reports through status, which may
	 * be null. Demo builds are refused, and an already-enabled setup with no id still reports
	 * success.
	 */
	public void enableSaml(HttpServletRequest request, JSONObject status)
	{
	    logger.log(Level.INFO,"Going to enable SAML");
	    SDResourceBundle bnd = null;
	    try
		{
		    bnd = new SDResourceBundle(request);
			// Demo builds never enable SAML; the same message appears as info in
			// getInfoWarningMessages.
			if (SDDataManager.getInstance().isDemoBuild())
			{
				if(status != null)
				{
					status.put("status", "failure");
		        	status.put("message", bnd.getString("saml.enable.demo"));
				}
			    return;
			}
			
			DataObject authconfigDO = DataAccessUtil.getInstance().get("AUTHCONFIG",null);
			HashMap<String,Object> paramMap = new HashMap<String,Object>();
		    paramMap.put("table", "AUTHCONFIG");
		    paramMap.put(SAMLENTITY, "common.enabled");
		    paramMap.put("operation", "edit");
		    // A non-null id forces validation even when SAML is already on; the base
		    // getIdFromRequest always returns null.
		    Long id = getIdFromRequest(request);
			if (!isSAMLEnabled(request) || id!=null)
			{
			    boolean isValid = validateSaml(id, bnd, status);
			    if(!isValid) {
					return;
				}
				
			}
			// The update is skipped when SAML is already on; this does not check that AUTH_MODE is
			// SAML, only what SamlUtil reports.
			if (!isSAMLEnabled(request)) // skip the update when SAML is already enabled
			{
			    // An existing AUTHCONFIG row is updated in place; otherwise a new row with
			    // AUTH_MODE=SAML is added.
			    if (!authconfigDO.isEmpty())
			    {
					Row r = authconfigDO.getFirstRow("AUTHCONFIG");
					r.set("AUTH_MODE", "SAML");
					authconfigDO.updateRow(r);
				}
			    else
				{
					Row r = new Row("AUTHCONFIG"); //No I18N
					r.set("AUTH_MODE", "SAML"); // No I18N
					authconfigDO.addRow(r);
				}
			    try
				{
			    	ResourcesUtil.getInstance().update(authconfigDO);
			    	SamlUtil.loadSamlProperties();
			    	populateAuditHistoryForSamlConfig(SAMLENTITY, null, paramMap);
				}
			    catch(Exception ex)
				{
			    	if(status != null)
					{
						status.put("status", "failure");
						status.put("message", bnd.getString("saml.enable.failure")+". "+bnd.getString("common.referlogs"));
			        }
			    	return;
			    }
			}
			// Reached when the update succeeded or was not needed; a failed save returns earlier
			// with a failure message.
			if(status != null)
			{
			    status.put("status", "success");
			    status.put("message", bnd.getString("common.enabled.success.msg", new String[]{bnd.getString("saml.entity")}));
			}
		}
	    catch(Exception ex)
		{
			ex.printStackTrace();
	    	if(status != null && bnd != null)
			{
				status.put("status", "failure");
				status.put("message", bnd.getString("saml.enable.failure")+". "+bnd.getString("common.referlogs"));
			}
		}
		
	}

	/**
	 * Checks three preconditions in order (SP row, SP certificate, IdP row) and stops at the first
	 * one missing, writing a failure message to status when it is present.
	 */
	protected boolean validateSaml(Long id, SDResourceBundle bnd, JSONObject status)
			throws Exception {
	    boolean valid = true;
	    // A null id still works because the base getSPCriteria returns null and the lookup passes
	    // no criteria.
	    DataObject samlDO = DataAccessUtil.getInstance().get("SAMLSP", getSPCriteria(id));
	    if (samlDO == null || samlDO.isEmpty())
	    {
	    	logger.log(Level.SEVERE, "SAML SP configurations are empty. Restart the server and enable SAML");
			if(status != null)
			{
				status.put("status", "failure");
				status.put("message", bnd.getString("saml.enable.failure")+". "+bnd.getString("common.referlogs"));
			}
			valid = false;
			return valid;
		}
	    else
		{
			// The certificate check uses its own lookup with no criteria, not the id-specific
			// criteria above.
			if(!Boolean.parseBoolean(checkForCertificateExists(null)))
			{
			    if(status != null)
				{
			    	status.put("status", "failure");
					status.put("message", bnd.getString("saml.enable.cer"));
			    }
			    valid = false;
			    return valid;
			}
			else
			{
				// The IdP lookup treats id as a mapping id, matching getIDPProperties(Long).
				samlDO = DataAccessUtil.getInstance().get("SAMLIDP", getIDPCriteria(id, true));
			    if (samlDO == null || samlDO.isEmpty())
				{
			    	if(status != null)
					{
						status.put("status", "failure");
						status.put("message", bnd.getString("saml.enable.warning"));
					}
			    	valid = false;
			    	return valid;
				}
			}
		}
		return valid;
	}
	
	/**
	 * Sets saml_css_exists by checking the customized login page under the root directory: no file
	 * means true, and an existing file is true only when all three selectors appear somewhere in
	 * it.
	 */
	public static void checkSamlCssInCustomizedLoginPage()
	{
		try
		{
			File customHtml = new File(SDDataManager.getInstance().getRootDir() + File.separator + "custom"+File.separator+"login"+ File.separator + "custom.html");
			// Without a custom login page the default page is used, which counts as having the
			// SAML styles.
			if(customHtml.exists())
			{
				try
				{
					ArrayList<String> cssList = new ArrayList<String>();
					cssList.add(".sign-line");
					cssList.add(".or-ctr");
					cssList.add(".sign-saml");
					// Found selectors are removed from the clone while the loop walks the original
					// list, so removing during iteration never disturbs the loop.
					ArrayList<String> cloneList = (ArrayList<String>)cssList.clone();
					try (BufferedReader bf = new BufferedReader(new FileReader(customHtml)))
					{
						String line;
						while ((line =  bf.readLine()) != null) 
						{
							for(String s :cssList){
								if(line.contains(s)){
									cloneList.remove(s);
								}
							}
						}
					}
					// Example: a file containing only .sign-line and .or-ctr leaves [".sign-saml"]
					// in the clone, so the flag is false. A read error leaves the flag at its
					// earlier value.
					if (cloneList.size() == 0)
					{
						saml_css_exists = true;
					}
					else
					{
						saml_css_exists = false;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else{
				saml_css_exists = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

    /**
     * Reads the same global setting that getSamlProperties reports; accountId is not used in the
     * base version.
     */
    public boolean isLoginFormCollapsed(Long accountId) throws Exception {
    	return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("COLLAPSE_LOGIN_FORM", "LOGIN_FORM"));
    }

	/**
	 * Used by updateCorrectSPDetails; with no bundle and no status, nothing is reported back.
	 */
	public void disableSaml()
	{
		disableSaml((SDResourceBundle) null, null);
	}

    /**
     * id is not used in the base version; the global settings from SamlUtil are returned.
     */
    public SamlSettings getSamlSettings(Long id) throws Exception{
    	return SamlUtil.getSamlSettings();
    }
	
	/**
	 * If the bundle cannot be built, bnd stays null and SAML is still disabled, just without a
	 * status message.
	 */
	public void disableSaml(HttpServletRequest request, JSONObject status)
	{
	    SDResourceBundle bnd = null;
	    try
		{
			bnd = new SDResourceBundle(request);
		}
	    catch(Exception ex)
		{
			ex.printStackTrace();
		}
		disableSaml(bnd, status);
	}

    /**
     * Sets AUTH_MODE to GENERAL when it holds anything else and logs an audit entry only in that
     * case. A missing row or an already-disabled setup still reports success.
     */
    public void disableSaml(SDResourceBundle bnd, JSONObject status)
	{
	    logger.log(Level.INFO,"Going to disable SAML");
	    try
	    {
			DataObject authconfigDO = DataAccessUtil.getInstance().get("AUTHCONFIG",null);
			if (!authconfigDO.isEmpty())
			{
				Row r = authconfigDO.getFirstRow("AUTHCONFIG");
				String samlStatus = String.valueOf(r.get("AUTH_MODE"));
				// A null AUTH_MODE becomes "null", which is not GENERAL, so it is overwritten too.
				if (!"GENERAL".equals(samlStatus))
				{
				    r.set("AUTH_MODE", "GENERAL");
				    ResourcesUtil.getInstance().update(authconfigDO);
				    logger.log(Level.INFO,"SAML disabled successfully");
				    HashMap<String,Object> paramMap = new HashMap<String,Object>();
				    paramMap.put("table", "AUTHCONFIG");
				    paramMap.put(SAMLENTITY, "sdp.admin.api.disabled");
				    paramMap.put("operation", "edit");
				    populateAuditHistoryForSamlConfig(SAMLENTITY, null, paramMap);
				}
			}
			// Status is filled only when both a status object and a bundle exist, which is why the
			// no-argument disableSaml reports nothing.
			if(status != null && bnd != null)
		    {
				status.put("status", "success");
				status.put("message", bnd.getString("common.disabled.success.msg", new String[]{bnd.getString("saml.entity")}));
		    }
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		    if(status != null && bnd != null)
			{
		    	status.put("status", "failure");
		    	status.put("message", bnd.getString("saml.disable.failure")+". "+bnd.getString("common.referlogs"));
		    }
		}
	}
    
	/**
	 * Writes a SAML field-diff system log entry. It removes the control keys table, operation and
	 * addedValue from the caller's map, so the map is changed, and every remaining key becomes a
	 * FieldDiff of old and new value.
	 */
	protected void populateAuditHistoryForSamlConfig(String entity, DataObject oldDO, Map<String,Object> paramVsNewValueMap) {
		logger.log(Level.INFO,"Inside populateAuditHistoryForSamlConfig method"); // No I18N
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
			// A missing table key becomes "null", and no history is written for it.
			String tableAlias = String.valueOf(paramVsNewValueMap.remove("table")); // No I18N
			if ("null".equalsIgnoreCase(tableAlias) || "".equals(tableAlias)) {
				logger.log(Level.INFO, "Table name is empty. So not populating the history"); // No I18N
				return;
			}
			Boolean isEditOperation = false;
			paramMap.put("entityId", 1l); // No I18N
			paramMap.put("module", entity); // No I18N
			// Without an explicit operation, the presence of the table in oldDO decides edit
			// versus add.
			paramMap.put("operation", paramVsNewValueMap.remove("operation"));  // No I18N
			// Example: updateCorrectSPDetails passes no operation and an oldDO containing SAMLSP,
			// so it becomes an edit.
			if ((paramMap).get("operation") == null) { // No I18N
				if (oldDO != null && oldDO.containsTable(tableAlias)) {
					paramMap.put("operation", "edit"); // No I18N
				} else {
					paramMap.put("operation", "add"); // No I18N
				}
			}
			if (("edit").equals((paramMap).get("operation"))) { // No I18N
				isEditOperation = true;
			} else if (("add").equals((paramMap).get("operation"))) { // No I18N
				paramMap.put("currentValue", paramVsNewValueMap.remove("addedValue")); // No I18N
			}

			if (paramVsNewValueMap != null && paramVsNewValueMap.size() > 0) {
				Set keySet = paramVsNewValueMap.keySet();
				ArrayList<String> excludeList = new ArrayList<String>();
				excludeList.add(SAMLENTITY);
				excludeList.add("hide_login_form"); // No I18N
				for (Object keyObject : keySet) {
					String key = (String) keyObject;
					Object oldValue = null;
					Object newValue = paramVsNewValueMap.get(key);
					// For edits, old values are read from oldDO's row. SAMLENTITY and
					// hide_login_form are excluded because their callers pass oldDO as null; for
					// them oldValue stays null, e.g. FieldDiff("saml_auth", null,
					// "common.enabled").
					if (isEditOperation && !excludeList.contains(key)) {
						// Certificates are compared by issuer text, so replacing a certificate
						// with one from the same issuer records no change.
						if ("IDPCERTIFICATE".equals(key) || "SPCERTIFICATE".equals(key)) { // No I18N
							oldValue = oldDO.getRow(tableAlias).get("CERTIFICATE"); // No I18N
							if (oldValue != null) {
								JSONObject certificateAttributes = getCertificateAttributes(oldValue.toString());
								oldValue = "Issuer : " + certificateAttributes.get("issuer"); // No I18N
							}

						} else if ("NAME_ID_FORMAT".equals(key)) { // No I18N
							// Both sides are mapped to labels, so an edit from the transient URN
							// to the persistent one is logged as "Transient" to "Persistent".
							oldValue = (String) oldDO.getRow(tableAlias).get(key);
							if (nameIdFormats.containsKey(oldValue)) {
								oldValue = nameIdFormats.get(oldValue);
							}
							if (nameIdFormats.containsKey(newValue)) {
								newValue = nameIdFormats.get(newValue);
							}

						} else {
							oldValue = oldDO.getRow(tableAlias).get(key);
						}
						// Unchanged values are dropped; a null old value is always kept as a
						// change.
						if (oldValue != null && oldValue.equals(newValue))
						{
							continue;
						}
					}
					fieldDiffArrayList.add(new FieldDiff(key, oldValue, newValue));
				}
			}
			// Add operations are logged even without field diffs; edits are logged only when
			// something changed.
			if (fieldDiffArrayList.size() > 0 || "add".equals((paramMap).get("operation"))) { // No I18N
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","SAML","SAML field diff list is "
								+ fieldDiffArrayList, "", 2, 2); // No I18N
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to populate history entry"); // No I18N
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds select options whose id and text are both the localized field label, skipping the
	 * samlidp and samlsp section keys. The order follows HashMap iteration, and a bundle failure
	 * returns what was built so far.
	 */
	private JSONArray getFieldsForSearch()
	{
	    JSONArray fieldsArr = new JSONArray();
	    if(fieldNameVsI18NMap!=null && fieldNameVsI18NMap.size() > 0)
	    {
	        try
			{
	            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	            Set set = fieldNameVsI18NMap.keySet();
                for(Object fieldObject : set)
				{
                    String field = (String) fieldObject;
                    if ("samlidp".equals(field) || "samlsp".equals(field)) // No I18N
                    {
                    continue;
                    }
					JSONObject select2JSON = new JSONObject();
					select2JSON.put("id", bnd.getString(fieldNameVsI18NMap.get(field)));
					select2JSON.put("text", bnd.getString(fieldNameVsI18NMap.get(field)));
					fieldsArr.put(select2JSON);
				}	
			}
	        catch(Exception ex)
			{
	            ex.printStackTrace();
	        }
	    }
	    logger.log(Level.FINE,"fields Array ::"+fieldsArr);
		return fieldsArr;
	}

	public void constructSPDetails() {
		constructSPDetails(null);
	}
    
    /**
     * Ensures an SP row exists. An existing row whose ACS URL is out of date is corrected, while a
     * missing one is created, audited and given a fresh certificate. Returns the id passed in, or
     * the new row's ID once it has been read back.
     */
    public Long constructSPDetails(Long id)
    {
    	try
		{
		    String currentWebUrl = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), ServiceDeskUtil.getInstance().getSDWebUrl());
		    DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", getSPCriteria(id));
		    logger.log(Level.FINE,"spDO is ::"+spDO);
		    if(!spDO.isEmpty())
			{
	    		Row sprow = spDO.getRow("SAMLSP");
				if(sprow != null) 
				{
					String acsurl = String.valueOf(sprow.get("ACS_URL"));
				    // The correction runs through updateCorrectSPDetails with no alias, which
				    // checks its own SAMLSP lookup with no criteria rather than the row chosen by
				    // id.
				    if(!acsurl.equals(currentWebUrl+"/"+ACSURL))
				    {
				    	updateCorrectSPDetails();
				    }   
				}
		    }else{
		        logger.log(Level.INFO,"#########Going to add new row in SP");
		        HashMap<String,Object> paramMap = new HashMap<String,Object>();
			    paramMap.put("table", "SAMLSP");
			    JSONObject addHistoryJSON = new JSONObject();
			    addHistoryJSON.put("newEntry", "samlsp");
		        // The audit payload copies the generated URLs and entity id from the row before it
		        // is inserted.
		        Row r = createSPRow();
		        addHistoryJSON.put("ACS_URL", r.get("ACS_URL"));
		        addHistoryJSON.put("ENTITY_ID", r.get("ENTITY_ID"));
		        addHistoryJSON.put("SLS_URL", r.get("SLS_URL"));
		        spDO.addRow(r);
		        DataAccessUtil.getInstance().add(spDO);
		        paramMap.put("addedValue", addHistoryJSON);
                // Goes through the shared instance so a subclass override of the audit method is
                // used.
                getInstance().populateAuditHistoryForSamlConfig(SAMLENTITY, null, paramMap);
                // The ID is read back after the insert and passed to generateCertificate; if
                // certificate generation then throws, this new ID is still returned.
                id = (Long)spDO.getFirstRow("SAMLSP").get("ID");
                generateCertificate(id);
		        logger.log(Level.INFO,"Successfully create SP details");
		    }
		}
    	catch(Exception ex)
		{
		    ex.printStackTrace();
		    logger.log(Level.SEVERE,"Exception while trying to update SP Details");
		}
		return id;
    }

	/**
	 * New SP rows get URLs from the normalized web URL and an entity id from
	 * SamlUtil.generateUniqueID; the row is not saved here.
	 */
	protected Row createSPRow() throws Exception {
		Row spRow = new Row("SAMLSP");
		String currentWebUrl = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), ServiceDeskUtil.getInstance().getSDWebUrl());
		spRow.set("ACS_URL", currentWebUrl+"/"+ACSURL);
		spRow.set("ENTITY_ID", SamlUtil.generateUniqueID());
		spRow.set("SLS_URL", currentWebUrl+"/"+SLSURL);
		return spRow;
	}
    
    private String replaceDefaultPorts(String httpScheme, String aliasURL) 
    {
        // clear trailing "/"
        aliasURL = aliasURL.trim();
        // The loop removes repeated trailing slashes too: "host//" becomes "host".
        while (aliasURL.endsWith("/")) {
            aliasURL = aliasURL.substring(0, aliasURL.length() - 1);
        }

        // The lookahead (?!.) matches only when nothing follows, so "host:4430" and "host:443/x"
        // are left unchanged, while "host:443" becomes "host" for https.
        String regex = "http".equalsIgnoreCase(httpScheme) ? ":80(?!.)" : ":443(?!.)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(aliasURL);
        return (httpScheme + "://" + m.replaceFirst(""));
    }

	/**
	 * The request is not used in the base version.
	 */
	public void setHideLoginForm(boolean value,HttpServletRequest request) throws Exception
    {
		setHideLoginForm(value);
    }

	/**
	 * Saves the collapse-login-form setting first, then logs an edit audit entry whose value is a
	 * resource key rather than the boolean.
	 */
	private void setHideLoginForm(boolean value) throws Exception 
	{
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("COLLAPSE_LOGIN_FORM", "LOGIN_FORM",String.valueOf(value));
		HashMap<String,Object> paramMap = new HashMap<String,Object>();
		// The table name is only needed to pass the audit's empty-table check; hide_login_form is
		// never looked up in an old row.
		paramMap.put("table", "GlobalConfig");
		paramMap.put("hide_login_form", value?"common.enabled":"common.disabled");
		paramMap.put("operation", "edit");
		getInstance().populateAuditHistoryForSamlConfig(SAMLENTITY, null, paramMap);
	}
	
	/**
	 * Hook for reading a configuration id from the request; the base version always returns null,
	 * so callers fall back to their criteria-free lookups.
	 */
	public Long getIdFromRequest(HttpServletRequest request) {
		return null;
	}
}
