// Stand-in for the vendor security filter framework's configuration (com.adventnet.iam.security):
// one object per web context ("ROOT" for the context path ""), read from the security rules file:
//   <security>
//     <regex name=".." value=".."/>            named regexes a parameter's regex attribute may name
//     <content-type name=".." value=".."/>     named content-type regexes for uploaded files
//     <header name=".." value=".."/>           default response headers
//     <url path=".." [path-regex="true"] method="GET,POST" [operation-param=".." operation-value=".."]
//          [roles="A,B"] [csrf="true"] [any other attribute: a custom attribute, e.g. user_type="all"]>
//       <param name=".." [regex=".."] [type="String|int|long|double|boolean"] [max-len="255"]
//              [allow-empty="true"] [max-occurrences="1"]/>
//       <file name=".." [content-type=".."] [max-size-kb=".."] [extensions="a,b"] [allow-empty="true"]/>
//     </url>
//   </security>
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {
	private static final Map<String, SecurityFilterProperties> CONTEXTS = new ConcurrentHashMap<>();
	private static final List<String> URL_ATTRIBUTES = Arrays.asList("path", "path-regex", "method", "operation-param", "operation-value", "roles", "csrf"); // No I18N

	private final Map<String, Pattern> regexes = new ConcurrentHashMap<>();
	private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
	private final List<ResponseHeaderRule> headerRules = new ArrayList<>();
	private final Map<String, URLRule> urlRules = new LinkedHashMap<>();

	public static SecurityFilterProperties getInstance(String contextName) {
		return CONTEXTS.get(contextName);
	}

	public static SecurityFilterProperties getInstance(HttpServletRequest request) {
		return getInstance(contextName(request.getContextPath()));
	}

	static String contextName(String contextPath) {
		return contextPath.isEmpty() ? "ROOT" : contextPath.substring(1); // No I18N
	}

	/** Reads the rules file and registers the result under the context name. */
	static SecurityFilterProperties load(String contextName, File file) throws Exception {
		SecurityFilterProperties props = new SecurityFilterProperties();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		for (Element e : elements(root, "regex")) { // No I18N
			props.regexes.put(e.getAttribute("name"), Pattern.compile(e.getAttribute("value"))); // No I18N
		}
		for (Element e : elements(root, "content-type")) { // No I18N
			props.contentTypes.put(e.getAttribute("name"), e.getAttribute("value")); // No I18N
		}
		for (Element e : elements(root, "header")) { // No I18N
			props.headerRules.add(new ResponseHeaderRule(e.getAttribute("name"), e.getAttribute("value"))); // No I18N
		}
		for (Element e : elements(root, "url")) { // No I18N
			String path = e.getAttribute("path"); // No I18N
			URLRule urlRule = props.urlRules.computeIfAbsent(path, p -> new URLRule(p, "true".equals(e.getAttribute("path-regex")))); // No I18N
			if (e.hasAttribute("operation-param")) { // No I18N
				urlRule.actionParamName = e.getAttribute("operation-param"); // No I18N
			}
			String roles = e.getAttribute("roles"); // No I18N
			ActionRule rule = new ActionRule(roles.isEmpty() ? null : roles.split(","), "true".equals(e.getAttribute("csrf"))); // No I18N
			rule.methods = Arrays.asList(e.getAttribute("method").toUpperCase().split(",")); // No I18N
			rule.operationValue = e.hasAttribute("operation-value") ? e.getAttribute("operation-value") : null; // No I18N
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				if (!URL_ATTRIBUTES.contains(attrs.item(i).getNodeName())) {
					rule.customAttributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
				}
			}
			for (Element p : elements(e, "param")) { // No I18N
				ParameterRule pr = new ParameterRule();
				pr.name = p.getAttribute("name"); // No I18N
				pr.setAllowedValueRegex(p.hasAttribute("regex") ? p.getAttribute("regex") : null); // No I18N
				pr.dataType = p.hasAttribute("type") ? p.getAttribute("type") : pr.dataType; // No I18N
				pr.setMaxLength(p.hasAttribute("max-len") ? Integer.parseInt(p.getAttribute("max-len")) : 255); // No I18N
				pr.allowEmpty = "true".equals(p.getAttribute("allow-empty")); // No I18N
				pr.maxOccurrences = p.hasAttribute("max-occurrences") ? Integer.parseInt(p.getAttribute("max-occurrences")) : 1; // No I18N
				rule.params.put(pr.name, pr);
			}
			for (Element f : elements(e, "file")) { // No I18N
				String ext = f.getAttribute("extensions"); // No I18N
				UploadFileRule fr = new UploadFileRule(f.getAttribute("name"), f.hasAttribute("content-type") ? f.getAttribute("content-type") : null, // No I18N
						f.hasAttribute("max-size-kb") ? Long.parseLong(f.getAttribute("max-size-kb")) : 0, ext.isEmpty() ? null : ext.toLowerCase().split(","), null, null); // No I18N
				ParameterRule nameRule = new ParameterRule();
				nameRule.setAllowedValueRegex("filename"); // No I18N
				fr.setFileNameRule(nameRule);
				fr.setAllowEmptyFile("true".equals(f.getAttribute("allow-empty"))); // No I18N
				rule.files.put(fr.fieldName, fr);
			}
			urlRule.actionRules.add(rule);
		}
		CONTEXTS.put(contextName, props);
		return props;
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** The rule whose path equals the URI, else the first whose path regex matches it; null when none. */
	public URLRule getURLRule(String uri) {
		URLRule exact = urlRules.get(uri);
		if (exact != null && exact.pathPattern == null) {
			return exact;
		}
		for (URLRule rule : urlRules.values()) {
			if (rule.matches(uri)) {
				return rule;
			}
		}
		return null;
	}

	public List<ResponseHeaderRule> getDefaultResponseHeaderRules() {
		return headerRules;
	}

	public String getContentTypes(String name) {
		return contentTypes.get(name);
	}

	public void addContentTypes(Properties types) {
		for (String name : types.stringPropertyNames()) {
			contentTypes.put(name, types.getProperty(name));
		}
	}

	/** The named regex, or the text itself taken as a regex. */
	Pattern getRegex(String nameOrRegex) {
		return regexes.computeIfAbsent(nameOrRegex, Pattern::compile);
	}
}
