package com.message.uidata;

/**
 * Told when ChatManagerObject creates a Chat.
 */
public interface ChatManagerListener {
	public void chatCreated(Chat chat, boolean createdLocally);
}
