/*
 * Drives the servlet's URL-token parser directly, without a running server. parse builds a proxy
 * request that answers only getPathInfo and the ids parameter, fills a fresh GET form through
 * reflection, and hands the form back for inspection. The first test checks how path tokens map to
 * entity, id, operation name, sophisticated operation, parent and grandparent. The second checks
 * that malformed paths fail with the validation message key. conf() resets the server home once
 * before the tests run.
 */
package com.calvodex.servicedesk.sdpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.servlet.SDPAPIV2Servlet;
import com.calvodex.servicedesk.test.WebAppServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The servlet's rules for reading entity, id, sophisticated operation and parents from the URL
 * (SDPAPIV2Servlet.loadURLTokensToForm), with the entity "request" that has a module executor.
 */
class SDPAPIURLTokenRulesTest {

	@BeforeAll
	static void conf() throws Exception {
		WebAppServer.freshHome();
	}

	private static SDPAPIForm parse(String pathInfo, String ids) throws Exception {
		// Every request method except getPathInfo and getParameter returns null, so the parser
		// sees no headers and no parameter other than ids.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SDPAPIForm.class.getClassLoader(),
				new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getPathInfo": return pathInfo;
						case "getParameter": return "ids".equals(args[0]) ? ids : null;
						default: return null;
					}
				});
		SDPAPIForm form = new SDPAPIForm("GET", 2);
		// The ids go both on the form and into the proxied parameter, so the parser finds them
		// whichever of the two it reads.
		form.setEntityIDs(ids);
		// getDeclaredMethod finds the method whatever its visibility, and setAccessible lets this
		// test call it.
		Method load = SDPAPIV2Servlet.class.getDeclaredMethod("loadURLTokensToForm", HttpServletRequest.class, SDPAPIForm.class);
		load.setAccessible(true);
		try {
			load.invoke(new SDPAPIV2Servlet(), request, form);
		} catch (InvocationTargetException e) {
			// Rethrows the parser's own exception instead of the reflection wrapper, so tests can
			// assert on its message.
			throw (Exception) e.getCause();
		}
		return form;
	}

	@Test
	void entityIdOperationAndParents() throws Exception {
		SDPAPIForm one = parse("/request/4", null);
		assertEquals("request", one.getEntity());
		assertEquals(4L, one.getEntityID());
		assertEquals("GET", one.getOperationName());

		// Without an id the operation name becomes GET_ALL, even though the form was built for
		// GET.
		SDPAPIForm all = parse("/request", null);
		assertEquals("request", all.getEntity());
		assertNull(all.getEntityID());
		assertEquals("GET_ALL", all.getOperationName());

		SDPAPIForm op = parse("/request/4/approve", null);
		assertEquals("request", op.getEntity());
		assertEquals(4L, op.getEntityID());
		assertEquals("approve", op.getSophisticatedOperation());

		SDPAPIForm parent = parse("/site/1/request/4", null);
		assertEquals("site", parent.getParentEntity());
		assertEquals(1L, parent.getParentEntityID());
		assertNull(parent.getGrandParent());

		// account/7 becomes the grandparent, site/1 the parent and request/4 the entity, with
		// approve after them as the operation.
		SDPAPIForm grandParent = parse("/account/7/site/1/request/4/approve", null);
		assertEquals("account", grandParent.getGrandParent());
		assertEquals(7L, grandParent.getGrandParentId());
		assertEquals("site", grandParent.getParentEntity());
		assertEquals("approve", grandParent.getSophisticatedOperation());
	}

	@Test
	void malformedURLsAreRejected() {
		// As the cases read, each path breaks one rule: no tokens, an ancestor without a numeric
		// id, a non-numeric parent id, a non-numeric entity id, an operation without an id, and
		// three ancestors where two is the limit.
		for (String path : new String[]{"/", "/x/request/4", "/site/x/request/4", "/request/x/approve", "/request/approve",
				"/a/1/b/2/c/3/request/4"}) {
			// The path is passed as the assertion message so that a failure names its case.
			Exception e = assertThrows(Exception.class, () -> parse(path, null), path);
			assertEquals("sdp.api.validation.url.invalid", e.getMessage(), path);
		}
		// with ids the entity name still needs a token before it
		Exception e = assertThrows(Exception.class, () -> parse("/request/approve", "1,2"));
		assertEquals("sdp.api.validation.url.invalid", e.getMessage());
	}
}
