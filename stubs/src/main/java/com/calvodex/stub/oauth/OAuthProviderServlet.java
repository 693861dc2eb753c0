/*
 * Stand-in for an outside OAuth 2.0 authorization server (the mail provider's, the analytics
 * provider's), served by this web application:
 *   GET  /stub/oauth/authorize  authorization endpoint: for a registered client_id and a
 *        redirect_uri, issues a code at once (the user is taken as having consented) and hands it
 *        back to the redirect URI with the state: by an auto-submitted form post when
 *        response_mode=form_post, else by redirect.
 *   POST /stub/oauth/token      token endpoint: authenticates the client (HTTP basic or
 *        client_id/client_secret), then the authorization_code grant (code issued to this client
 *        for this redirect URI, once; every scope must exist, else invalid_scope "scope X doesn't
 *        exist") or the refresh_token grant; issues a bearer access token, its lifetime and a
 *        refresh token.
 * Clients ("id:secret,...") and scopes (space separated) are the servlet's init params in web.xml;
 * codes and tokens are kept in memory.
 */
package com.calvodex.stub.oauth;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers the authorize and token requests a client of the real provider would send, keeping
 * issued codes and refresh tokens in its maps until they are used.
 */
public class OAuthProviderServlet extends HttpServlet {
	/** code -> {client_id, redirect_uri, scope} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	/** refresh token -> {client_id, scope} */
	private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, String> clients = new HashMap<>();
	private final Set<String> scopes = new HashSet<>();
	private long accessTokenLifetime;

	@Override
	public void init() throws ServletException {
		for (String client : getInitParameter("clients").split(",")) {
			String[] idSecret = client.trim().split(":", 2);
			clients.put(idSecret[0], idSecret[1]);
		}
		scopes.addAll(Arrays.asList(getInitParameter("scopes").trim().split("\\s+")));
		accessTokenLifetime = Long.parseLong(getInitParameter("accessTokenLifetime"));
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"/authorize".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String clientId = request.getParameter("client_id");
		String redirectUri = request.getParameter("redirect_uri");
		if (!"code".equals(request.getParameter("response_type")) || !clients.containsKey(clientId) || redirectUri == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown client, no redirect_uri or response_type not code");
			return;
		}
		String code = UUID.randomUUID().toString();
		String scope = request.getParameter("scope");
		// Codes never expire and stay here until redeemed, unlike a real authorization server,
		// which lets them lapse shortly after issue.
		codes.put(code, new String[]{clientId, redirectUri, scope == null ? "" : scope});
		String state = request.getParameter("state");
		if ("form_post".equals(request.getParameter("response_mode"))) {
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + escape(redirectUri) + "\">"
					+ "<input type=\"hidden\" name=\"code\" value=\"" + escape(code) + "\"/>"
					+ (state == null ? "" : "<input type=\"hidden\" name=\"state\" value=\"" + escape(state) + "\"/>")
					+ "</form></body></html>");
		} else {
			response.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code) + (state == null ? "" : "&state=" + encode(state)));
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"/token".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String clientId = request.getParameter("client_id");
		String secret = request.getParameter("client_secret");
		String auth = request.getHeader("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] idSecret = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			clientId = URLDecoder.decode(idSecret[0], StandardCharsets.UTF_8);
			secret = idSecret.length > 1 ? URLDecoder.decode(idSecret[1], StandardCharsets.UTF_8) : null;
		}
		// A failed Basic authentication gets no WWW-Authenticate header in this stub, unlike an
		// OAuth 2.0 token endpoint, which sends one with its 401.
		if (clientId == null || secret == null || !secret.equals(clients.get(clientId))) {
			error(response, 401, "invalid_client", "Client authentication failed");
			return;
		}
		String grantType = request.getParameter("grant_type");
		String scope;
		if ("authorization_code".equals(grantType)) {
			String[] grant = codes.remove(String.valueOf(request.getParameter("code")));
			if (grant == null || !grant[0].equals(clientId) || !grant[1].equals(request.getParameter("redirect_uri"))) {
				error(response, 400, "invalid_grant", "The code is not valid for this client and redirect URI");
				return;
			}
			scope = grant[2];
			// Unknown scopes are caught only here, when the code is redeemed, whereas a real
			// server reports invalid_scope from its authorization endpoint.
			for (String s : scope.trim().split("\\s+")) {
				if (!s.isEmpty() && !scopes.contains(s)) {
					error(response, 400, "invalid_scope", "scope " + s + " doesn't exist");
					return;
				}
			}
		} else if ("refresh_token".equals(grantType)) {
			String[] grant = refreshTokens.get(String.valueOf(request.getParameter("refresh_token")));
			if (grant == null || !grant[0].equals(clientId)) {
				error(response, 400, "invalid_grant", "The refresh token is not valid for this client");
				return;
			}
			// A scope parameter sent with the refresh grant is ignored and the original scope is
			// always returned, whereas a real server can narrow it.
			scope = grant[1];
		} else {
			error(response, 400, "unsupported_grant_type", "Grant type " + grantType + " is not supported");
			return;
		}
		JSONObject tokens = new JSONObject().put("access_token", UUID.randomUUID().toString()).put("token_type", "Bearer")
				.put("expires_in", accessTokenLifetime).put("scope", scope);
		if ("authorization_code".equals(grantType)) {
			String refreshToken = UUID.randomUUID().toString();
			refreshTokens.put(refreshToken, new String[]{clientId, scope});
			tokens.put("refresh_token", refreshToken);
		}
		write(response, 200, tokens);
	}

	private static void error(HttpServletResponse response, int status, String error, String description) throws IOException {
		write(response, status, new JSONObject().put("error", error).put("error_description", description));
	}

	private static void write(HttpServletResponse response, int status, JSONObject json) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		response.setHeader("Cache-Control", "no-store");
		response.getWriter().write(json.toString());
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
