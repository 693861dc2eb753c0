/*
 * Answers the bridge hooks from the signed-in user's credential, the message bundle and the
 * SolutionInfo table. Suggestions compare word sets: titleWords turns the request title and each
 * solution title into lowercase words of four or more characters. A solution is listed when the
 * two sets share a word.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import javax.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The service desk build's side of AeSdpBridgeInterface; loaded by name.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	/** False only for a user signed in through AD or LDAP (a domain login): their password is not kept here. */
	public boolean showChangePW(HttpServletRequest request) throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		// No credential also shows the option; a domain of "-" marks a local login.
		return cred == null || cred.getDomainName() == null || "-".equals(cred.getDomainName()); // No I18N
	}

	/** The status's message in the bundle; the status as stored when the bundle has none. */
	public String getApprovalStatusDisplayName(String status, SDResourceBundle bundle) throws Exception {
		try {
			return bundle.getString(status);
		} catch (RuntimeException e) {
			return status;
		}
	}

	/**
	 * The titles of the solutions (SolutionInfo) that share a word of four or more letters with
	 * the request's title (WorkOrder.TITLE), one a line; null when there are none.
	 */
	public String getSuggestionsForNotification(DataObject dataObject) throws Exception {
		Object title = dataObject.containsTable("WorkOrder") ? dataObject.getFirstValue("WorkOrder", "TITLE") : null; // No I18N
		if (title == null) {
			return null;
		}
		Set words = titleWords(title.toString());
		StringBuilder suggestions = new StringBuilder();
		// Every SolutionInfo row is read and compared on each call.
		for (Iterator it = DataAccessUtil.getInstance().get("SolutionInfo", (Criteria) null).getRows("SolutionInfo"); it.hasNext();) { // No I18N
			Object solution = ((Row) it.next()).get("TITLE"); // No I18N
			Set solutionWords = solution == null ? new HashSet() : titleWords(solution.toString());
			// retainAll leaves only the shared words. The title "Printer offline in lab" gives
			// {printer, offline}, and the solution "Reset printer spooler" keeps {printer}, so
			// that solution is listed.
			solutionWords.retainAll(words);
			if (!solutionWords.isEmpty()) {
				suggestions.append(solution).append('\n');
			}
		}
		return suggestions.length() == 0 ? null : suggestions.toString();
	}

	private static Set titleWords(String title) {
		Set words = new HashSet();
		for (String word : title.toLowerCase().split("[^\\p{L}\\p{N}]+")) { // No I18N
			if (word.length() >= 4) {
				words.add(word);
			}
		}
		return words;
	}

	/** Only administrators. */
	public boolean isUserAllowedToViewProjectsTab() throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		return cred != null && cred.getRoles().contains("SDAdmin"); // No I18N
	}
}
