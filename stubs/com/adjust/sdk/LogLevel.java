// Stand-in for com.adjust.sdk.LogLevel (Adjust ad-attribution SDK, plain stand-in).
package com.adjust.sdk;

public enum LogLevel {
	/**
	 * Only INFO here; Adjust's enum has more levels.
	 */
	INFO
}
