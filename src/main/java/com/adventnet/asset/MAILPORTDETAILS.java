/*
 * Names the MailPortDetails table and its five columns, pairing each column string with a 1-based
 * _IDX from PORTID_IDX 1 to AUTHTYPEID_IDX 5.
 */
package com.adventnet.asset;

public final class MAILPORTDETAILS
{
	/**
	 * The private constructor keeps this class a constant holder only.
	 */
	private MAILPORTDETAILS()
	{
	}

	public static final String TABLE="MailPortDetails";

	public static final String PORTID			=	"PORTID"			;
	
	public static final int PORTID_IDX			=	1			;
	
	public static final String EMAILTYPE			=	"EMAILTYPE"			;
	
	public static final int EMAILTYPE_IDX			=	2			;
	
	public static final String PORT			=	"PORT"			;
	
	public static final int PORT_IDX			=	3			;
	
	public static final String TLSENABLED			=	"TLSENABLED"			;
	
	public static final int TLSENABLED_IDX			=	4			;
	
	public static final String AUTHTYPEID			=	"AUTHTYPEID"			;
	
	public static final int AUTHTYPEID_IDX			=	5			;
}
