package com.message.net;

/**
 * Settings of one KMsgConnection: the class name of the service it binds, and the login the
 * setting carries.
 */
public class ConnectionConfiguration {
	private String serviceName;
	private boolean compressionEnabled = false;
	private boolean debuggerEnabled = false;
	private String user;
	private String authText;
	private String resource;

	public ConnectionConfiguration(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setCompressionEnabled(boolean enabled) {
		compressionEnabled = enabled;
	}

	public void setDebuggerEnabled(boolean enabled) {
		debuggerEnabled = enabled;
	}

	public void setLoginInfo(String user, String authText, String resource) {
		this.user = user;
		this.authText = authText;
		this.resource = resource;
	}
}
