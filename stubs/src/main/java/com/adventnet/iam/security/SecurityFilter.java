// Stand-in for the vendor security filter framework's servlet filter (com.adventnet.iam.security).
// Init parameters: "config-file" (the security rules file, relative to the server home, the system
// property sdp.home; default conf/security-rules.xml) and "security-provider" (a DefaultSecurityProvider
// class). For each request it finds the URL and action rule, checks the CSRF token where the rule says
// so, has the provider authorize the user, checks every parameter against its rule (no extra ones),
// parses a multipart body with commons-fileupload and checks each file against the provider's dynamic
// upload rule or the rule file's, and puts the files in the request attribute MULTIPART_FORM_REQUEST.
// On a violation it stores the IAMSecurityException in the request attribute named by its class,
// sends an error status (403 for authorization and CSRF, 400 otherwise; web.xml maps them to an error
// page) and does not call the chain.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SecurityFilter implements Filter {
	private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());
	private static final String CSRF_COOKIE = "sdpcsrfcookie"; // No I18N
	private static final String CSRF_PARAM = "sdpcsrfparam"; // No I18N
	private static final String CSRF_HEADER = "X-ZCSRF-TOKEN"; // No I18N

	private SecurityFilterProperties properties;
	private DefaultSecurityProvider provider;

	@Override
	public void init(FilterConfig config) throws ServletException {
		String file = config.getInitParameter("config-file"); // No I18N
		File rules = new File(System.getProperty("sdp.home", "."), file == null ? "conf/security-rules.xml" : file); // No I18N
		String providerClass = config.getInitParameter("security-provider"); // No I18N
		try {
			properties = SecurityFilterProperties.load(SecurityFilterProperties.contextName(config.getServletContext().getContextPath()), rules);
			provider = providerClass == null ? new DefaultSecurityProvider()
					: (DefaultSecurityProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ServletException("Cannot read the security rules " + rules, e); // No I18N
		}
	}

	public SecurityFilterProperties getInitParameters() {
		return properties;
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		ArrayList<UploadedFileItem> files = new ArrayList<>();
		HttpServletRequest checked;
		try {
			checked = check(request, response, files);
		} catch (IAMSecurityException ex) {
			LOGGER.log(Level.INFO, "Security violation {0} on {1} {2}", new Object[]{ex.getMessage(), request.getMethod(), request.getRequestURI()}); // No I18N
			request.setAttribute(IAMSecurityException.class.getName(), ex);
			String code = ex.getErrorCode();
			response.sendError("UNAUTHORISED".equals(code) || "INVALID_CSRF_TOKEN".equals(code) ? 403 : 400); // No I18N
			deleteFiles(files);
			return;
		}
		for (ResponseHeaderRule header : properties.getDefaultResponseHeaderRules()) {
			response.addHeader(header.getHeaderName(), header.getHeaderValue());
		}
		try {
			chain.doFilter(checked, response);
		} finally {
			deleteFiles(files);
		}
	}

	private HttpServletRequest check(HttpServletRequest request, HttpServletResponse response, ArrayList<UploadedFileItem> files) {
		URLRule urlRule = properties.getURLRule(SecurityUtil.getRequestURI(request));
		if (urlRule == null) {
			throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED"); // No I18N
		}
		Map<String, String[]> params = new LinkedHashMap<>(request.getParameterMap());
		if (ServletFileUpload.isMultipartContent(request)) {
			parseMultipart(request, params, files);
		}
		String opName = urlRule.getActionParamName();
		String[] opValue = opName == null ? null : params.get(opName);
		ActionRule rule = urlRule.getActionRule(request.getMethod(), opValue == null ? null : opValue[0]);
		if (rule == null) {
			throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED"); // No I18N
		}
		if (rule.isCSRFProtected()) {
			checkCSRF(request, params);
		}
		provider.authorize(request, response, rule);
		for (Map.Entry<String, String[]> param : params.entrySet()) {
			String name = param.getKey();
			ParameterRule pr = rule.params.get(name);
			if (pr == null) {
				if (name.equals(opName) || name.equals(CSRF_PARAM)) {
					continue;
				}
				throw new IAMSecurityException("EXTRA_PARAM_FOUND", name, null); // No I18N
			}
			if (param.getValue().length > pr.maxOccurrences) {
				throw new IAMSecurityException("MORE_THAN_MAX_OCCURANCE", name, pr); // No I18N
			}
			for (String value : param.getValue()) {
				pr.validate(name, value, properties);
			}
		}
		IAMSecurityException first = null;
		for (UploadedFileItem item : files) {
			UploadFileRule fr = null;
			try {
				fr = provider.getDynamicFileRule(request, item);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Upload rule not made", e); // No I18N
			}
			fr = fr != null ? fr : rule.files.get(item.getFieldName());
			if (fr == null) {
				throw new IAMSecurityException("EXTRA_PARAM_FOUND", item.getFieldName(), null); // No I18N
			}
			if (item.getException() == null) {
				try {
					fr.validate(item, properties);
				} catch (IAMSecurityException e) {
					item.addSecurityException(e);
				}
			}
			if (item.getException() != null) {
				if (!fr.continueOnError) {
					throw item.getException();
				}
				first = first == null ? item.getException() : first;
			}
		}
		if (first != null) {
			throw first;
		}
		request.setAttribute("MULTIPART_FORM_REQUEST", files); // No I18N
		return ServletFileUpload.isMultipartContent(request) ? new ParameterRequest(request, params) : request;
	}

	private void parseMultipart(HttpServletRequest request, Map<String, String[]> params, List<UploadedFileItem> files) {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setRepository(new File(System.getProperty("java.io.tmpdir"))); // No I18N
		try {
			for (FileItem item : new ServletFileUpload(factory).parseRequest(request)) {
				if (item.isFormField()) {
					String[] old = params.get(item.getFieldName());
					String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
					values[values.length - 1] = item.getString("UTF-8"); // No I18N
					params.put(item.getFieldName(), values);
				} else {
					files.add(new UploadedFileItem((DiskFileItem) item));
				}
			}
		} catch (FileUploadException | IOException e) {
			throw new IAMSecurityException("INVALID_MULTIPART_REQUEST"); // No I18N
		}
	}

	private static void checkCSRF(HttpServletRequest request, Map<String, String[]> params) {
		String expected = SecurityUtil.getCookie(request, CSRF_COOKIE);
		String header = request.getHeader(CSRF_HEADER);
		String actual = header != null && header.indexOf('=') != -1 ? header.substring(header.indexOf('=') + 1) : null;
		if (actual == null && params.get(CSRF_PARAM) != null) {
			actual = params.get(CSRF_PARAM)[0];
		}
		if (expected == null || !expected.equals(actual)) {
			throw new IAMSecurityException("INVALID_CSRF_TOKEN"); // No I18N
		}
	}

	private static void deleteFiles(List<UploadedFileItem> files) {
		for (UploadedFileItem item : files) {
			item.getDiskFileItem().delete();
		}
	}

	/** The request as the checks saw it: the query's and the multipart form's parameters. */
	private static class ParameterRequest extends HttpServletRequestWrapper {
		private final Map<String, String[]> params;

		ParameterRequest(HttpServletRequest request, Map<String, String[]> params) {
			super(request);
			this.params = Collections.unmodifiableMap(params);
		}

		@Override
		public String getParameter(String name) {
			String[] values = params.get(name);
			return values == null ? null : values[0];
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			return params;
		}

		@Override
		public Enumeration<String> getParameterNames() {
			return Collections.enumeration(params.keySet());
		}

		@Override
		public String[] getParameterValues(String name) {
			return params.get(name);
		}
	}
}
