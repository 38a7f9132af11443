/*
 * Holds connection settings passed to the native initConnect: keep-alive interval, timeouts,
 * hardware id, server address and data path. Defaults hold until the setters overwrite them, and
 * NetAdapter.InitConnect sets all six fields.
 */
package cn.zenlatra.kmsg.netcall;

public class NetConfig {
	/**
	 * Default keep-alive of 15,000 ms, i.e. 15 seconds.
	 */
	private int m_KeepAliveTime = 1000 * 15;
	/**
	 * 1000 * 30000 = 30,000,000 ms, roughly 8 h 20 min. InitConnect overrides this default and the
	 * next one.
	 */
	private int m_ConnectTimeOut = 1000 * 30000;
	/**
	 * Same default as the connect timeout above.
	 */
	private int m_RequestTimeOut = 1000 * 30000;
	
	/**
	 * The three string fields stay null until their setters run.
	 */
	private String m_HardwareMD5;
	private String m_ServerAddress;
	private String m_DataPath;
	
	public void setHardwareMD5( String m ){
		this.m_HardwareMD5 = m;
	}
	
	public String getHardwareMD5(){
		return this.m_HardwareMD5;
	}
	
	public void setServerAddress( String address ){
		this.m_ServerAddress = address;
	}
	
	public String getServerAddress(){
		return this.m_ServerAddress;
	}
	
	public String getDataPath(){
		return this.m_DataPath;
	}
	
	public void setDataPath( String path ){
		this.m_DataPath = path;
	}
	

	public int getKeepAliveTime() {
		return m_KeepAliveTime;
	}

	public int getConnectTimeOut() {
		return m_ConnectTimeOut;
	}

	public void setKeepAliveTime(int type) {
		m_KeepAliveTime = type;
	}

	public void setConnectTimeOut(int type) {
		this.m_ConnectTimeOut = type;
	}

	public int getRequestTimeOut() {
		return m_RequestTimeOut;
	}

	public void setRequestTimeOut(int m_RequestTimeOut) {
		this.m_RequestTimeOut = m_RequestTimeOut;
	}
}
