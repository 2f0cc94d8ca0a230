package com.talreria.core.tools;

import java.util.Map;

/**
 * Thrown when the content service answers with an error document (a root dictionary holding
 * ErrorCode) instead of the requested resource.
 */
public class WebServiceException extends Exception {

	private static final long serialVersionUID = -2722519035617374542L;

	/**
	 * The message is the error document's content, e.g. "{ErrorCode=3, ...}".
	 */
	public WebServiceException(Map<String, ?> error) {
		// String.valueOf gives the message "null" for a null map instead of throwing.
		super(String.valueOf(error));
	}
}
