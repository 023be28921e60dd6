/*
 * Uploads local files to an FTP server with Apache Commons Net. transfer opens a client through
 * getClient, changes to the target directory, stores each file under its base name and records the
 * server's success flag per file, then closes the last stream and the client in its finally block.
 * getClient connects, logs in, switches to passive mode and ASCII file type, logging server
 * replies after each step.
 */
package com.solverix.ftpreports.util;

import com.solverix.ftpreports.exceptions.ConnectionException;
import com.solverix.ftpreports.exceptions.FileTransferException;
import com.solverix.ftpreports.exceptions.ResourceReleaseException;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPManager extends UtilityManager {
	
	private static Logger LOG = LoggerFactory.getLogger(FTPManager.class);
	
	public static HashMap<File, Boolean> transfer(ArrayList<File> files, 
												  String hostIP, 
												  int hostPort,
												  String hostUname,
												  String hostPwd,
												  String hostDirectory)
		throws FileTransferException,ResourceReleaseException,ConnectionException{
		
		// Maps each file to storeFile's result, so a refused upload appears as false rather than
		// as an exception.
		HashMap<File, Boolean> transferred = new HashMap<File, Boolean>();
		
		// Replaced by getClient below; if that throws, this unconnected instance is what the
		// finally block closes, and close skips it since it is not connected.
		FTPClient client = new FTPClient();
		InputStream inputStream = null;
		
		try{
			client = getClient(hostIP, hostPort, hostUname, hostPwd);
			client.changeWorkingDirectory(hostDirectory);
			for(File file : files){
				// One stream variable is reused, so the finally block closes only the stream last
				// assigned, the one in progress if an exception occurred.
				inputStream = new FileInputStream(file);
				transferred.put(file, client.storeFile(file.getName(), inputStream));
				LOG.info("Transferred: {}", file.getName());
				inputStream.close();
			}
		}catch(ConnectionException e){
			new Hale(EmailDestinations.APPSUPPORT, "FTPManager", "Transfer", e);
			throw e;
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, "FTPManager", "Transfer", e);
			throw new FileTransferException(e.getMessage());
		}finally{
			close(inputStream);
			close(client);
		}
		
		return transferred;
	}

	public static FTPClient getClient(String hostIP, 
								 	  int hostPort,
								 	  String hostUname,
								 	  String hostPwd)
		throws ConnectionException{
		
		FTPClient client = new FTPClient();
		
		try{
			client.connect(hostIP, hostPort);
            showServerReply(client);
            client.login(hostUname, hostPwd);
            showServerReply(client);
            client.enterLocalPassiveMode();
            // ASCII type lets the server convert line endings, so files are uploaded as text.
            client.setFileType(FTP.ASCII_FILE_TYPE);
            showServerReply(client);
            
		}catch(Exception e){
			// A client that connected before the failure is disconnected, since the caller never
			// receives it.
			try{
				if(client.isConnected())
					client.disconnect();
			}catch(Exception de){
				// the original failure is the one reported
			}
			new Hale(EmailDestinations.APPSUPPORT, "FTPManager", "getClient", e);
			throw new ConnectionException(e.getMessage());
		}
		
		return client;
	}
	
	public static void close(FTPClient client) throws ResourceReleaseException{
		try{
			if(client != null){
				if(client.isConnected()){
					// The socket is closed even when logout fails on a broken connection.
					try{
						client.logout();
					}finally{
						client.disconnect();
					}
					// Logs the replies the client last recorded, after the connection is gone.
					showServerReply(client);
				}
			}			
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, "FTPManager", "close", e);
			throw new ResourceReleaseException(e.getMessage());
		}
	}
	
    private static void showServerReply(FTPClient ftpClient) {
        try{
	        String[] replies = ftpClient.getReplyStrings();
	        if (replies != null && replies.length > 0) {
	            for (String aReply : replies) {
	                LOG.info("SERVER REPLY: {}", aReply);
	            }
	        }
        }catch(Exception e){
        	new Hale(EmailDestinations.APPSUPPORT, "FTPManager", "showServerReply", e);
        	LOG.error(e.toString());
        }
    }

}
