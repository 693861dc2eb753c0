/*
 * Supplies the OutgoingEWSServer table name and nine column names, each with an _IDX position
 * counted from 1 in declaration order, ending at ISENABLED_IDX 9.
 */
package com.adventnet.asset;

public final class OUTGOINGEWSSERVER
{
	/**
	 * Prevents instantiation, leaving only the static constants.
	 */
	private OUTGOINGEWSSERVER()
	{
	}

	public static final String TABLE="OutgoingEWSServer";

	public static final String ID			=	"ID"			;

	public static final int ID_IDX			=	1			;

	public static final String SERVERURL			=	"SERVERURL"			;

	public static final int SERVERURL_IDX			=	2			;

	public static final String USERNAME			=	"USERNAME"			;

	public static final int USERNAME_IDX			=	3			;

	public static final String USERPWD			=	"USERPWD"			;

	public static final int USERPWD_IDX			=	4			;

	/**
	 * FROMEMAILID sits at position 5, after ID, SERVERURL, USERNAME and USERPWD; its _IDX must
	 * track that ordering if the columns are reordered.
	 */
	public static final String FROMEMAILID			=	"FROMEMAILID"			;

	public static final int FROMEMAILID_IDX			=	5			;

	public static final String SENDERNAME			=	"SENDERNAME"			;

	public static final int SENDERNAME_IDX			=	6			;

	public static final String AUTHTYPEID			=	"AUTHTYPEID"			;

	public static final int AUTHTYPEID_IDX			=	7			;

	public static final String OAUTHCREDENTIALID			=	"OAUTHCREDENTIALID"			;

	public static final int OAUTHCREDENTIALID_IDX			=	8			;

	public static final String ISENABLED			=	"ISENABLED"			;

	public static final int ISENABLED_IDX			=	9			;
}
