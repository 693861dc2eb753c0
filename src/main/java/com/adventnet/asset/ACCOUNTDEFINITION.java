/*
 * Holds only compile-time constants for the AccountDefinition layout: the TABLE string plus
 * thirteen column-name strings, each paired with an _IDX integer giving that column's position.
 */
package com.adventnet.asset;

public final class ACCOUNTDEFINITION
{
	/**
	 * The private constructor and the final class keep this a constant holder that cannot be
	 * instantiated from outside or subclassed.
	 */
	private ACCOUNTDEFINITION()
	{
	}

	public static final String TABLE="AccountDefinition";

	/**
	 * Indexes run from 1 in declaration order, so ORG_ID_IDX is 1 and POCID_IDX is 13; inserting a
	 * column in the middle means renumbering every later _IDX.
	 */
	public static final String ORG_ID			=	"ORG_ID"			;
	
	public static final int ORG_ID_IDX			=	1			;
	
	public static final String LOG_LOGO			=	"LOG_LOGO"			;
	
	public static final int LOG_LOGO_IDX			=	2			;
	
	public static final String HEAD_LOGO			=	"HEAD_LOGO"			;
	
	public static final int HEAD_LOGO_IDX			=	3			;
	
	public static final String ORG_NAME			=	"ORG_NAME"			;
	
	public static final int ORG_NAME_IDX			=	4			;
	
	public static final String HASATTACHMENT			=	"HASATTACHMENT"			;
	
	public static final int HASATTACHMENT_IDX			=	5			;
	
	public static final String LOGIN_URI			=	"LOGIN_URI"			;
	
	public static final int LOGIN_URI_IDX			=	6			;
	
	public static final String LOGIN_WEBURI			=	"LOGIN_WEBURI"			;
	
	public static final int LOGIN_WEBURI_IDX			=	7			;
	
	public static final String SUPPORT_EMAIL			=	"SUPPORT_EMAIL"			;
	
	public static final int SUPPORT_EMAIL_IDX			=	8			;
	
	public static final String SENDERNAME			=	"SENDERNAME"			;
	
	public static final int SENDERNAME_IDX			=	9			;
	
	public static final String DEFAULTSITEID			=	"DEFAULTSITEID"			;
	
	public static final int DEFAULTSITEID_IDX			=	10			;
	
	public static final String CIID			=	"CIID"			;
	
	public static final int CIID_IDX			=	11			;
	
	public static final String LASTUPDATEDTIME			=	"LASTUPDATEDTIME"			;
	
	public static final int LASTUPDATEDTIME_IDX			=	12			;
	
	public static final String POCID			=	"POCID"			;
	
	public static final int POCID_IDX			=	13			;
}
