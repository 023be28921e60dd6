/*
 * Pairs a JSch session with its SFTP channel; isConnected is true only when both are non-null and
 * report connected, so an open session whose channel dropped counts as disconnected.
 */
package com.solverix.ftpreports.model;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

public class SFTPClient {
	
	private Session session;
	private ChannelSftp client;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public ChannelSftp getClient() {
		return client;
	}

	public void setClient(ChannelSftp client) {
		this.client = client;
	}
	
	public boolean isSessionConnected(){
		return session != null && session.isConnected();
	}
	
	public boolean isClientConnected(){
		return client != null && client.isConnected();
	}
	
	public boolean isConnected(){
		return isSessionConnected() && isClientConnected();
	}

}
