/*
 * Receives the result of one logout, given with appId4 and kid.
 */
package com.message.net;

public interface LogOutListener {
	public boolean LogOutResultCome(int appId4, String kid, int result);
}
