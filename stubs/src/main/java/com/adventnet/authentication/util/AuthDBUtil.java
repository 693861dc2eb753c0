/*
 * Stand-in for the vendor's sign-in framework (com.adventnet.authentication.util.AuthDBUtil):
 * reads and writes the sign-in tables AaaLogin, AaaAccount, AaaAccountStatus, AaaPassword,
 * AaaAccPassword, AaaRole and AaaAuthorizedRole. Passwords are kept as salted PBKDF2 hashes
 * (PBKDF2WithHmacSHA256 of the JDK): AaaPassword.PASSWORD and SALT in Base64.
 */
package com.adventnet.authentication.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AuthDBUtil {
	public static final String ALGORITHM = "PBKDF2WithHmacSHA256"; // No I18N
	private static final int ITERATIONS = 10000;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One sign-in account: its login, user, account and stored password hash. */
	public static class Account {
		public Long loginId;
		public Long userId;
		public Long accountId;
		public String name;
		public String domainName;
		public String status;
		public Long passwordId;
		public String hash;
		public String salt;
		public Long expiryTime;
	}

	/**
	 * The account of a login: the AaaLogin and AaaAccount rows of the login name in the domain
	 * (null or "-" = local). Empty when there is no such account. The service name is not checked:
	 * each login has one account serving every service.
	 */
	public static DataObject getAccountDO(String loginName, String service, String domainName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin")); // No I18N
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2)); // No I18N
		query.addSelectColumn(Column.getColumn("AaaLogin", "*")); // No I18N
		query.addSelectColumn(Column.getColumn("AaaAccount", "*")); // No I18N
		Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false) // No I18N
				.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), localDomain(domainName), QueryConstants.EQUAL, false)); // No I18N
		query.setCriteria(crit);
		return DataAccess.get(query);
	}

	/** "-" for a local login (no domain given), else the domain. */
	public static String localDomain(String domainName) {
		return domainName == null || domainName.trim().isEmpty() ? "-" : domainName.trim();
	}

	/** The account of a login name in a domain (ignoring case), or null. */
	public static Account findAccount(String loginName, String domainName) throws Exception {
		String sql = "SELECT l.LOGIN_ID, l.USER_ID, a.ACCOUNT_ID, l.NAME, l.DOMAINNAME, s.STATUS, p.PASSWORD_ID, p.PASSWORD, p.SALT, p.EXPIRYTIME " // No I18N
				+ "FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID " // No I18N
				+ "LEFT JOIN AaaAccountStatus s ON s.ACCOUNT_ID = a.ACCOUNT_ID " // No I18N
				+ "LEFT JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID " // No I18N
				+ "LEFT JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID " // No I18N
				+ "WHERE LOWER(l.NAME) = LOWER(?) AND LOWER(l.DOMAINNAME) = LOWER(?) ORDER BY a.ACCOUNT_ID"; // No I18N
		if (loginName == null) {
			return null;
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, loginName.trim());
			ps.setString(2, localDomain(domainName));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Account acc = new Account();
				acc.loginId = rs.getLong(1);
				acc.userId = rs.getLong(2);
				acc.accountId = rs.getLong(3);
				acc.name = rs.getString(4);
				acc.domainName = rs.getString(5);
				acc.status = rs.getString(6);
				acc.passwordId = rs.getObject(7) == null ? null : rs.getLong(7);
				acc.hash = rs.getString(8);
				acc.salt = rs.getString(9);
				acc.expiryTime = rs.getObject(10) == null ? null : rs.getLong(10);
				return acc;
			}
		}
	}

	/** The names of the account's roles. */
	public static Set<String> getRoles(Long accountId) throws Exception {
		Set<String> roles = new LinkedHashSet<>();
		String sql = "SELECT r.NAME FROM AaaAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = ?"; // No I18N
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, accountId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					roles.add(rs.getString(1));
				}
			}
		}
		return roles;
	}

	/** Whether the password matches the account's stored hash. An account without a password matches none. */
	public static boolean passwordMatches(Account acc, String password) throws Exception {
		if (acc.hash == null || acc.salt == null || password == null) {
			return false;
		}
		byte[] expected = Base64.getDecoder().decode(acc.hash);
		return MessageDigest.isEqual(expected, hash(password, Base64.getDecoder().decode(acc.salt)));
	}

	/** Whether the account's password has passed its expiry time (AaaPassword.EXPIRYTIME; none = never). */
	public static boolean isPasswordExpired(String loginName, String domainName) {
		try {
			Account acc = findAccount(loginName, domainName);
			return acc != null && acc.expiryTime != null && acc.expiryTime < System.currentTimeMillis();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores a new salted hash of the password for the account (a new AaaPassword row). */
	public static void setPassword(Account acc, String password) throws Exception {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		Row pwdRow = new Row("AaaPassword"); // No I18N
		pwdRow.set("PASSWORD", Base64.getEncoder().encodeToString(hash(password, salt))); // No I18N
		pwdRow.set("ALGORITHM", ALGORITHM); // No I18N
		pwdRow.set("SALT", Base64.getEncoder().encodeToString(salt)); // No I18N
		pwdRow.set("CREATEDTIME", System.currentTimeMillis()); // No I18N
		DataObject pwdDO = DataAccess.constructDataObject();
		pwdDO.addRow(pwdRow);
		DataAccess.add(pwdDO);
		Object passwordId = pwdRow.get("PASSWORD_ID"); // No I18N
		if (acc.passwordId == null) {
			Row link = new Row("AaaAccPassword"); // No I18N
			link.set("ACCOUNT_ID", acc.accountId); // No I18N
			link.set("PASSWORD_ID", passwordId); // No I18N
			DataObject linkDO = DataAccess.constructDataObject();
			linkDO.addRow(link);
			DataAccess.add(linkDO);
		} else {
			UpdateQuery update = new UpdateQueryImpl("AaaAccPassword"); // No I18N
			update.setUpdateColumn("PASSWORD_ID", passwordId); // No I18N
			update.setCriteria(new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), acc.accountId, QueryConstants.EQUAL)); // No I18N
			DataAccess.update(update);
			DataAccess.delete(new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), acc.passwordId, QueryConstants.EQUAL)); // No I18N
		}
		acc.passwordId = (Long) passwordId;
		acc.hash = (String) pwdRow.get("PASSWORD"); // No I18N
		acc.salt = (String) pwdRow.get("SALT"); // No I18N
	}

	private static byte[] hash(String password, byte[] salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
	}
}
