/*
 * Lists the OutgoingMailServer table name and seven column names, each paired with a 1-based _IDX
 * from SERVERID_IDX 1 to ISENABLED_IDX 7.
 */
package com.adventnet.asset;

public final class OUTGOINGMAILSERVER
{
	/**
	 * The private constructor keeps this class uninstantiable.
	 */
	private OUTGOINGMAILSERVER()
	{
	}

	public static final String TABLE="OutgoingMailServer";

	public static final String SERVERID			=	"SERVERID"			;
	
	public static final int SERVERID_IDX			=	1			;
	
	public static final String HOSTNAME			=	"HOSTNAME"			;
	
	public static final int HOSTNAME_IDX			=	2			;
	
	/**
	 * ALTERNATEHOSTNAME occupies position 3, directly after HOSTNAME, which places PORTID at 4 and
	 * shifts the later columns by one.
	 */
	public static final String ALTERNATEHOSTNAME			=	"ALTERNATEHOSTNAME"			;
	
	public static final int ALTERNATEHOSTNAME_IDX			=	3			;
	
	public static final String PORTID			=	"PORTID"			;
	
	public static final int PORTID_IDX			=	4			;
	
	public static final String AUTHTYPEID			=	"AUTHTYPEID"			;

	public static final int AUTHTYPEID_IDX			=	5			;

	public static final String OAUTHCREDENTIALID			=	"OAUTHCREDENTIALID"			;

	public static final int OAUTHCREDENTIALID_IDX			=	6			;

	public static final String ISENABLED			=	"ISENABLED"			;

	public static final int ISENABLED_IDX			=	7			;
}
