package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.DynamicUser;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SamlResponse extends SamlResponseServelt {
    private static Logger logger = Logger.getLogger(SamlResponse.class.getName());
    /**
     * Static, so the value is shared by every request; processRequest sets it first on each call
     * before any redirect uses it.
     */
    private static String contextPath = null;

    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        contextPath = SamlUtil.getContextPath(request);
        // With SAML off, no response is parsed: the reason is stored as SAML_errorCode and the
        // browser goes to the context path.
        if(!SamlUtil.isSamlEnabled()) {
            logger.log(Level.INFO, "SAML authentication is disabled");
            request.getSession().setAttribute("SAML_errorCode",  "SAML authentication is disabled");
            response.sendRedirect(contextPath);
            return;
        }
        Long Id=null;
        logger.log(Level.FINE, "the samlseetings for Id is:{0}", request.getParameter("id"));
        if(request.getParameter("id")!=null){
            // A non-numeric id throws here, outside the try below, so it reaches doGet/doPost
            // without any session failure flags being set; a missing id passes null to
            // getSamlSettings.
            Id=new Long(request.getParameter("id"));
        }
        logger.log(Level.INFO, "the samlseetings for Id is:{0}", Id);
        logger.log(Level.FINE,"the samlseetings qs for Id is:{0}",request.getQueryString());
		SamlSettings samlSettings = SDPSamlUtil.getInstance().getSamlSettings(Id);
        Auth auth = new Auth(samlSettings, request, response);
        String domain = null;
        String name = null;
        try {
            auth.processResponse();
            if (auth.isAuthenticated()) {
                // validateUserAccount catches its own errors and then returns Properties without
                // "username", so name stays null and the failure branch below is taken.
                Properties accountProps = this.validateUserAccount(auth, request);
                name = accountProps.getProperty("username");
                domain = accountProps.getProperty("domain");
                int loggedInUser = checkIfUserAlreadyLoggedIn(name, domain, request);
                // 1 means this same user already holds the session, so the browser goes home
                // without logging in again.
                if (loggedInUser == 1) {
                    logger.log(Level.INFO, "User already authenticated");
                    response.sendRedirect(contextPath);
                    return;
                }
                if (loggedInUser == 2) {
                    // Drops another user's session; getSession() below creates a new one, which
                    // later getSession(false) calls find, but attributes validateUserAccount
                    // stored in the old session are gone.
                    request.getSession().invalidate();
                }
                if (name != null) {
                    // The container login gets the resolved name and the literal password "dummy";
                    // values are URL-encoded, e.g. "j doe" becomes "j+doe".
                    String redirectURL = "/j_security_check?j_username="+URLEncoder.encode(name, "UTF-8")+"&j_password=dummy";
                    if (domain != null) {
                        redirectURL += "&domain="+URLEncoder.encode(domain, "UTF-8");
                    }
                    logger.log(Level.INFO, "User has been Authenticated Successfully");
                    request.getSession().setAttribute("saml", "true");
                    request.getSession(false).setAttribute("j_username", name);
                    request.getSession(false).setAttribute(PAM.DOMAINNAME, domain);
                    request.getSession(false).setAttribute("login_status", "success");
                    response.sendRedirect(redirectURL);
                }
                else {
                    logger.log(Level.SEVERE, "User account validation failed.");
                    request.getSession(false).setAttribute("login_status", "failed");
                    request.getSession(false).setAttribute("skipSAML", "true");
                    response.sendRedirect(contextPath);
                    request.getSession(false).setAttribute("ERROR_MESSAGE", "User account validation failed.");
                }
            } else {
                // Here name and domain are still null, so the check returns 2 whenever anyone is
                // logged in and 0 otherwise; any existing login session is replaced by a fresh one
                // before the failure flags are written.
                int loggedInUser = checkIfUserAlreadyLoggedIn(name, domain, request);
                if(loggedInUser != 0) {
                    request.getSession().invalidate();
                    request.getSession(true);
                }
                logger.log(Level.WARNING, "Authentication failed");
                request.getSession().setAttribute("login_status", "failed");
                request.getSession(false).setAttribute("skipSAML", "true");
                request.getSession(false).setAttribute("ERROR_MESSAGE", "Authentication failed");
                response.sendRedirect(contextPath);
            }
        } catch (Exception exception) {
            // After flagging the session and redirecting, the exception is still rethrown, and
            // doGet/doPost wrap it once more.
            logger.log(Level.WARNING, "Authentication failed for user :: " + auth.getNameId());
            request.getSession().setAttribute("login_status", "failed");
            request.getSession(false).setAttribute("ERROR_MESSAGE", exception.getMessage());
            request.getSession(false).setAttribute("skipSAML", "true");
            if(exception instanceof SamlException) {
                request.getSession(false).setAttribute("SAML_errorCode", ((SamlException)exception).getErrorCode());
            }
            response.sendRedirect(contextPath);
            throw new ServletException("Exception occurred while processing response", exception);
        }
    }

    // 0: nobody logged in, 1: the same user is already logged in, 2: another user is logged in
    private int checkIfUserAlreadyLoggedIn(String userName, String domain, HttpServletRequest request) {
        if(request.getUserPrincipal() != null) {
            // A match needs the principal name equal ignoring case and a non-null domain equal to
            // the current credential's domain, so a null domain always gives 2, even for the same
            // user.
            if(request.getUserPrincipal().getName().equalsIgnoreCase(userName) && domain != null && domain.equalsIgnoreCase(AuthUtil.getUserCredential().getDomainName())) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Both HTTP verbs share processRequest; the cause is only appended as text to the
     * ServletException message, not attached.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            this.processRequest(request, response);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception during SAML authentication" + e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            this.processRequest(request, response);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception during SAML authentication" + e);
        }
    }

    /**
     * Returns "username" and, when known, "domain" on success; on any failure it returns the empty
     * Properties and records SAML_errorCode in the session instead of throwing. The email-only
     * path runs when dynamic creation for email is not allowed and the NameID format is
     * emailAddress; then exactly one active user with a login must match (none gives code 60, no
     * login 61, several 62).
     */
    public Properties validateUserAccount(Auth auth, HttpServletRequest request) {
        Properties props = new Properties();
        String username = null;
        String domain = null;
        LoginUtil login = new LoginUtil();
        try {
			if (!SDPSamlUtil.getInstance().canCreateUserForEmail() && "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(auth.getNameIdFormat())) {
				String email = auth.getNameId();
				// getAccountDO returns null if its query failed; size() below then throws and the
				// outer catch reports error code 100.
				DataObject accDO = getAccountDO(email);
				if (accDO.size("AaaUser") > 0) {
					if (accDO.size("AaaUser") == 1) {
					    if (accDO.containsTable("AaaLogin")) {
							// Takes the first AaaLogin row; the exactly-one-user check above is
							// what makes it the right account.
							Row row = accDO.getRow("AaaLogin");
							username = String.valueOf(row.get("NAME"));
							domain = (String) row.get("DOMAINNAME");
							logger.log(Level.INFO, "User found using email address :: "+email+" username :: "+username+" domainname :: "+domain);
						} else {
							String message = "The account associated with email :: " + email + " has no login";
							logger.log(Level.SEVERE, message);
							throw new SamlException(message, 61);
						}
					} else {
						String message = "More than one user found for the given email address.";
						logger.log(Level.SEVERE, message);
						throw new SamlException(message, 62);
					}		
				} else {
					String message = "No users were found for email :: " + email;
					logger.log(Level.SEVERE, message);
					throw new SamlException(message, 60);
				}
            } else {
                username = auth.getNameId();
				DataObject accDO = null;
				boolean isEmail = false;
				
				if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(auth.getNameIdFormat())) {
					accDO = getAccountDO(username);
					isEmail = true;
				} else {
	                if (username.contains("\\")) {
	                    domain = username.substring(0, username.indexOf('\\'));
	                    username = username.substring(username.indexOf('\\') + 1);
	                }
					accDO = AuthDBUtil.getAccountDO(username, "System", domain);
				}
				
                if (accDO.isEmpty()) {
					logger.log(Level.INFO, "User account is not available. Hence, going to create new user account");
					logger.log(Level.FINE,"username :: "+username+" :: domain name ::"+domain);
					Long id=null;
					logger.log(Level.INFO, "the samlseetings for Id is:{0}", request.getParameter("Id"));
					if(request.getParameter("id")!=null){
						id=new Long(request.getParameter("id"));
					}
					// Asset builds and installs with dynamic user addition off never create
					// accounts; the caller sees error code 52.
					if (ServiceDeskUtil.getInstance().isAssetBuild() || !ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
						logger.log(Level.INFO, "Dynamic user addition is disabled. Hence, not creating the user/login. Going to redirect to login page");
						throw new SamlException("No such user account", 52);
					}
					try {
					    // Only the domain-style path creates a domain row; for email NameIDs the
					    // domain stays null and the email itself becomes the new username.
					    if(!isEmail) {
					        this.createDomainIfNotExists(domain, id);
					    }
						// The implementation class comes from configuration, falling back to
						// DynamicUserImpl, and is built by reflection, so it must have a
						// no-argument constructor and implement DynamicUser.
						String className = ServiceDeskUtil.getUtilClassName("DYNAMICUSERIMPL", null);
						if (className == null) {
							className = "com.adventnet.servicedesk.cmdb.util.DynamicUserImpl";
						}
						Class dynUserClass = Class.forName(className);
						DynamicUser du = (DynamicUser) dynUserClass.newInstance();
						// The new account gets the password from ServiceDeskUtil.getUserPassword()
						// and the SAML settings id read from the request.
						du.addDynamicUserDetails(username, ServiceDeskUtil.getInstance().getUserPassword(), domain,id);
					logger.log(Level.INFO, "User successfully created");
					request.getSession().setAttribute("isUserLoggingIn","true");
        			request.getSession().setAttribute("LoggedUserId", AuthUtil.getUserId(username,domain));
        			request.getSession().setAttribute("SDLoginStatus","Authenticated");
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Exception occurred while creating user");
						ex.printStackTrace();
						// Any creation failure, including a bad class name, is reduced to code 53,
						// with the real cause only in the printed stack trace.
						throw new SamlException("Exception occurred while creating user", 53);
					}
                } else {
					if (isEmail) {
						// For an existing email match, the login name and domain replace the
						// email, so the container login uses the real account name.
						Row authRow = accDO.getRow("AaaLogin");
						username = (String) authRow.get("NAME");
						domain = (String) authRow.get("DOMAINNAME");
					}
				}
            } 
			// The user id is resolved only after username and domain are final, for both the
			// lookup and the creation paths.
			Long userId = AuthUtil.getUserId(username, domain);
			// A user already in the concurrent-login map is refused with code 100; otherwise the
			// user is added to it here, before processRequest redirects.
			if (login.isUserAlreadyLogin(request, userId, true)) {
				logger.log(Level.SEVERE, "User Already Logged in");
				throw new SamlException("User Already Logged in", 100);
			} else {
				login.AddUserToConcurrentLoginCheckMap(request, userId, true);
				props.setProperty("username", username);
				// The domain key is set only when non-null, so processRequest leaves the domain
				// parameter off the redirect.
				if(domain != null) {
					props.setProperty("domain", domain);
				}
				request.getSession().setAttribute("SamlUserName", username);
				request.getSession().setAttribute("SamlDomainName", domain);
				request.getSession().setAttribute("isUserLoggingIn","true");
				request.getSession().setAttribute("LoggedUserId", userId);
				request.getSession().setAttribute("SDLoginStatus","Authenticated");
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			HttpSession session = request.getSession();
			session.removeAttribute("saml");
			session.setAttribute("login_status", "failed");
			// Removing "saml" keeps a failed attempt from looking like a SAML login;
			// non-SamlException failures get code 100.
			session.setAttribute("SAML_errorCode", ex instanceof SamlException ? ((SamlException)ex).getErrorCode() : 100);
		}
        return props;
    }
    
    /**
     * Returns the new DOMAINID only when a row was created; an existing domain, a null name or an
     * error all give null.
     */
    protected Long createDomainIfNotExists(String domainName, Long mspAccountId) {
        Long id = null;
        try {
            if (domainName != null) {
                DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(new Column("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
                if (domainDO.isEmpty()) {
                    logger.log(Level.INFO, "Domain name " + domainName.toUpperCase() + " is not available. Hence, going to create one.");
                    DataObject domDO = ResourcesUtil.getInstance().constructDataObject();
                    Row domainRow = new Row("DomainInfo");
                    // Stored upper-cased, e.g. "corp" is saved as "CORP".
                    domainRow.set("DOMAINNAME", domainName.toUpperCase());
                    domDO.addRow(domainRow);
                    ResourcesUtil.getInstance().add(domDO);
                    domainRow = domDO.getRow("DomainInfo");
                    // The generated id is read back from the data object after add() has stored
                    // it.
                    id = (Long) domainRow.get("DOMAINID");
                    logger.log(Level.INFO, "Created the domain name " + domainName.toUpperCase());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }

    /**
     * Finds AaaUser rows whose SDUser status is ACTIVE and whose email matches either the
     * contact-info email or a requester email, with login and account rows joined in. Returns null
     * if the query throws.
     */
    private DataObject getAccountDO(String email) {
        DataObject accountDobj = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            query.addJoin(new Join("SDUser", "RequesterEMailIDs", new String[]{"USERID"}, new String[]{"USERID"}, 1));
            Criteria primaryCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL, false);
            Criteria secondaryCriteria = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), email, QueryConstants.EQUAL, false);
            Criteria activeCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
            query.setCriteria(activeCriteria.and(primaryCriteria.or(secondaryCriteria)));
            logger.log(Level.FINE,"Query for checking the users from the email address"+RelationalAPI.getInstance().getSelectSQL(query));
            accountDobj = DataAccessUtil.getInstance().get(query);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return accountDobj;
    }
}
