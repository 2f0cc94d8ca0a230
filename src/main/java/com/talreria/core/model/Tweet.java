package com.talreria.core.model;

import java.io.Serializable;

/**
 * One tweet of a content feed.
 */
public class Tweet implements Serializable {
	/**
	 * Fields are public and set directly; both stay null until assigned.
	 */
	private static final long serialVersionUID = 1L;

	public String username;
	public String message;
}
