/*
 * Defines the IncomingMailServer table name and ten column names, each followed by an _IDX
 * position running from 1 (SERVERID) to 10 (ISRUNNING) in declaration order.
 */
package com.adventnet.asset;

public final class INCOMINGMAILSERVER
{
	/**
	 * Blocks instantiation, since every member is a static constant.
	 */
	private INCOMINGMAILSERVER()
	{
	}

	public static final String TABLE="IncomingMailServer";

	public static final String SERVERID			=	"SERVERID"			;
	
	public static final int SERVERID_IDX			=	1			;
	
	public static final String HOSTNAME			=	"HOSTNAME"			;
	
	public static final int HOSTNAME_IDX			=	2			;
	
	public static final String USERNAME			=	"USERNAME"			;
	
	public static final int USERNAME_IDX			=	3			;
	
	public static final String USERPWD			=	"USERPWD"			;
	
	public static final int USERPWD_IDX			=	4			;
	
	public static final String RETAINMAIL			=	"RETAINMAIL"			;
	
	public static final int RETAINMAIL_IDX			=	5			;
	
	public static final String PORTID			=	"PORTID"			;
	
	public static final int PORTID_IDX			=	6			;
	
	/**
	 * The positions continue the same 1-based sequence here, so AUTHTYPEID_IDX is 7 because six
	 * columns precede it; reordering columns means updating each affected _IDX.
	 */
	public static final String AUTHTYPEID			=	"AUTHTYPEID"			;

	public static final int AUTHTYPEID_IDX			=	7			;

	public static final String OAUTHCREDENTIALID			=	"OAUTHCREDENTIALID"			;

	public static final int OAUTHCREDENTIALID_IDX			=	8			;

	public static final String ISENABLED			=	"ISENABLED"			;

	public static final int ISENABLED_IDX			=	9			;

	public static final String ISRUNNING			=	"ISRUNNING"			;

	public static final int ISRUNNING_IDX			=	10			;
}
