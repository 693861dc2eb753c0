/*
 * Holds constant names for the IncomingEWSServer table and its nine columns, each name paired with
 * an _IDX integer numbered from 1 in declaration order, from ID_IDX 1 to ISRUNNING_IDX 9.
 */
package com.adventnet.asset;

public final class INCOMINGEWSSERVER
{
	/**
	 * The private constructor leaves the class as a namespace for its static constants only.
	 */
	private INCOMINGEWSSERVER()
	{
	}

	public static final String TABLE="IncomingEWSServer";

	/**
	 * As static final literals, these values are inlined into callers at compile time, so changing
	 * one requires recompiling the code that uses it.
	 */
	public static final String ID			=	"ID"			;
	
	public static final int ID_IDX			=	1			;
	
	public static final String SERVERURL			=	"SERVERURL"			;
	
	public static final int SERVERURL_IDX			=	2			;
	
	public static final String EMAILID			=	"EMAILID"			;
	
	public static final int EMAILID_IDX			=	3			;
	
	public static final String USERNAME			=	"USERNAME"			;
	
	public static final int USERNAME_IDX			=	4			;
	
	public static final String USERPWD			=	"USERPWD"			;
	
	public static final int USERPWD_IDX			=	5			;
	
	public static final String AUTHTYPEID			=	"AUTHTYPEID"			;
	
	public static final int AUTHTYPEID_IDX			=	6			;
	
	public static final String OAUTHCREDENTIALID			=	"OAUTHCREDENTIALID"			;
	
	public static final int OAUTHCREDENTIALID_IDX			=	7			;
	
	public static final String ISENABLED			=	"ISENABLED"			;
	
	public static final int ISENABLED_IDX			=	8			;
	
	public static final String ISRUNNING			=	"ISRUNNING"			;
	
	public static final int ISRUNNING_IDX			=	9			;
}
