// Stand-in for com.adjust.sdk.AdjustConfig (Adjust ad-attribution SDK, plain stand-in): the app
// token, environment and log level Adjust.onCreate is started with.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

	final Context context;
	final String appToken;
	final String environment;
	LogLevel logLevel;

	public AdjustConfig(Context context, String appToken, String environment) {
		this.context = context;
		this.appToken = appToken;
		this.environment = environment;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
