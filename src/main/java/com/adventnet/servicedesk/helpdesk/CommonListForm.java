/*
 * A plain mutable bean of two strings that start out null and are set independently through their
 * setters.
 */
package com.adventnet.servicedesk.helpdesk;

/**
 * One entry of an option list: the option's id and its display name.
 */
public class CommonListForm {
	private String id = null;
	private String name = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
