package com.solverix.ftpreports.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.solverix.ftpreports.exceptions.ConnectionException;
import com.solverix.ftpreports.exceptions.FileTransferException;
import com.solverix.ftpreports.exceptions.ResourceReleaseException;
import com.solverix.ftpreports.model.SFTPClient;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for SFTP transfers through JSch. Every public method opens its own session and
 * channel, and the transfer and retrieve methods close them again before returning.
 */
public class SFTPManager extends UtilityManager {

	private static Logger LOG = LoggerFactory.getLogger(SFTPManager.class);

	public SFTPManager() {}
/****************************************************************************/

	/**
	 * Returns a List of Files retrieved from the SFTP server
	 * 
	 * @param host - The host address
	 * @param port - The port address
	 * @param username - The hosts username
	 * @param password - The hosts password
	 * @param targetDirectory - The directory on the host to retrieve the files from, or null for the default
	 * @param proxy
	 * @param filenames - The names of the files on the host
	 * @return List<File> 
	 */
	public static List<File> retrieve(String host, int port, String username, String password, String targetDirectory, 
									  ProxyHTTP proxy, String ... filenames){

		// Only files whose download finished and whose stream closed are added. A failure part way
		// through returns the files fetched so far.
		List<File> transferred = new ArrayList<>();

		// Placeholder so the finally block has a non-null client to pass to close() if getClient
		// throws.
		SFTPClient sftpClient = new SFTPClient();
		try {
			sftpClient = getClient(host, port, username, password, proxy);
			
			// getClient can return a client whose session never reached the connected state.
			// Failing here stops the cd and get calls from running against a missing channel.
			if(!sftpClient.isConnected())
				throw new ConnectionException("SFTP Client is not connected, and cannot continue");

			// A null directory leaves the channel in the login directory the server chose.
			if(targetDirectory != null)
				sftpClient.getClient().cd(targetDirectory);

			// Each remote name is also used as the local path, so a name holding directories
			// writes to the same relative path under the working directory. An empty filenames
			// array returns an empty list.
			for(String f : filenames){
				// The stream is closed whether or not get() succeeds.
				try(FileOutputStream fos = new FileOutputStream(f)){
					sftpClient.getClient().get(f, fos);
				}
				transferred.add(new File(f));
			}
		} catch (ConnectionException ce) {
			// Failures are reported and swallowed. Callers only see a shorter list, never an
			// exception.
			new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "retrieve", "Unable to connect to the requested server: "+host, ce);
		} catch (SftpException sftpe) {
			new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "retrieve", "Unable to SFTP to the requested server: "+host, sftpe);
		} catch (FileNotFoundException fnfe) {
			new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "retrieve", "Unable to create new file while running report", fnfe);
		} catch (IOException ioe) {
			new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "retrieve", "Unable to close output stream to file while running report", ioe);
		} finally {
			// Closing is attempted whatever the outcome, so the session is not left open after any
			// error path.
			try {
				close(sftpClient);
			} catch (ResourceReleaseException rre) {
				new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "transfer", "Error while attempting to close the connection", rre);
			}
		}

		return transferred;
	}
	
/****************************************************************************/

	/**
	 * Performs a transfer of all files held in the files array list to the hostIP address
	 * via SFTP
	 *
	 * @param files - ArrayList of File Objects to be transferred via SFTP
	 * @param hostIP - The host address to transfer the files to
	 * @param hostPort - The host Port to transfer the files to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @param hostDirectory - The hosts directory to transfer the files to
	 * @return HashMap<File, Boolean> - Returns the File object along with a boolean value regarding if the file was transferred, or not.
	 * @throws FileTransferException
	 * @throws ResourceReleaseException
	 * @throws ConnectionException
	 */
	public static HashMap<File, Boolean> transfer(ArrayList<File> files, String hostIP, Integer hostPort, String hostUname, String hostPwd, String hostDirectory) throws FileTransferException, ResourceReleaseException, ConnectionException{
		// The overloads below only fill in null for the values they leave out. Null port means the
		// JSch default, null directory means the login directory, and null proxy means a direct
		// connection.
		return transfer(files, hostIP, hostPort, hostUname, hostPwd, hostDirectory, null);
	}
/****************************************************************************/
	/**
	 * Performs a transfer of all files held in the files array list to the hostIP address
	 * via SFTP
	 *
	 * @param files - ArrayList of File Objects to be transferred via SFTP
	 * @param hostIP - The host address to transfer the files to
	 * @param hostPort - The host Port to transfer the files to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @param proxyHTTP - The ProxyHTTP object for use
	 * @return HashMap<File, Boolean> - Returns the File object along with a boolean value regarding if the file was transferred, or not.
	 * @throws FileTransferException
	 * @throws ResourceReleaseException
	 * @throws ConnectionException
	 */
	public static HashMap<File, Boolean> transfer(ArrayList<File> files, String hostIP, Integer hostPort, String hostUname, String hostPwd, ProxyHTTP proxyHTTP) throws FileTransferException, ResourceReleaseException, ConnectionException{
		return transfer(files, hostIP, hostPort, hostUname, hostPwd, null, proxyHTTP);
	}
/****************************************************************************/
	/**
	 * Performs a transfer of all files held in the files array list to the hostIP address
	 * via SFTP
	 *
	 * @param files - ArrayList of File Objects to be transferred via SFTP
	 * @param hostIP - The host address to transfer the files to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @param hostDirectory - The hosts directory to transfer the files to
	 * @param proxyHTTP - The ProxyHTTP object for use
	 * @return HashMap<File, Boolean> - Returns the File object along with a boolean value regarding if the file was transferred, or not.
	 * @throws FileTransferException
	 * @throws ResourceReleaseException
	 * @throws ConnectionException
	 */
	public static HashMap<File, Boolean> transfer(ArrayList<File> files, String hostIP, String hostUname, String hostPwd, String hostDirectory, ProxyHTTP proxyHTTP) throws FileTransferException, ResourceReleaseException, ConnectionException{
		return transfer(files, hostIP, null, hostUname, hostPwd, hostDirectory, proxyHTTP);
	}
/****************************************************************************/
	/**
	 * Performs a transfer of all files held in the files array list to the hostIP address
	 * via SFTP
	 *
	 * @param files - ArrayList of File Objects to be transferred via SFTP
	 * @param hostIP - The host address to transfer the files to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @param hostDirectory - The hosts directory to transfer the files to
	 * @return HashMap<File, Boolean> - Returns the File object along with a boolean value regarding if the file was transferred, or not.
	 * @throws FileTransferException
	 * @throws ResourceReleaseException
	 * @throws ConnectionException
	 */
	public static HashMap<File, Boolean> transfer(ArrayList<File> files, String hostIP, String hostUname, String hostPwd, String hostDirectory) throws FileTransferException, ResourceReleaseException, ConnectionException{
		return transfer(files, hostIP, null, hostUname, hostPwd, hostDirectory, null);
	}
/****************************************************************************/
	/**
	 * Performs a transfer of all files held in the files array list to the hostIP address
	 * via SFTP
	 *
	 * @param files - ArrayList of File Objects to be transferred via SFTP
	 * @param hostIP - The host address to transfer the files to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @param proxyHTTP - The ProxyHTTP object for use
	 * @return HashMap<File, Boolean> - Returns the File object along with a boolean value regarding if the file was transferred, or not.
	 * @throws FileTransferException
	 * @throws ResourceReleaseException
	 * @throws ConnectionException
	 */
	public static HashMap<File, Boolean> transfer(ArrayList<File> files, String hostIP, String hostUname, String hostPwd, ProxyHTTP proxyHTTP) throws FileTransferException, ResourceReleaseException, ConnectionException{
		return transfer(files, hostIP, null, hostUname, hostPwd, null, proxyHTTP);
	}
/****************************************************************************/
	/**
	 * Performs a transfer of all files held in the files array list to the hostIP address
	 * via SFTP
	 *
	 * @param files - ArrayList of File Objects to be transferred via SFTP
	 * @param hostIP - The host address to transfer the files to
	 * @param hostPort - The host Port to transfer the files to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @return HashMap<File, Boolean> - Returns the File object along with a boolean value regarding if the file was transferred, or not.
	 * @throws FileTransferException
	 * @throws ResourceReleaseException
	 * @throws ConnectionException
	 */
	public static HashMap<File, Boolean> transfer(ArrayList<File> files, String hostIP, Integer hostPort, String hostUname, String hostPwd) throws FileTransferException, ResourceReleaseException, ConnectionException{
		return transfer(files, hostIP, hostPort, hostUname, hostPwd, null, null);
	}
/****************************************************************************/
	/**
	 * Performs a transfer of all files held in the files array list to the hostIP address
	 * via SFTP
	 *
	 * @param files - ArrayList of File Objects to be transferred via SFTP
	 * @param hostIP - The host address to transfer the files to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @return HashMap<File, Boolean> - Returns the File object along with a boolean value regarding if the file was transferred, or not.
	 * @throws FileTransferException
	 * @throws ResourceReleaseException
	 * @throws ConnectionException
	 */
	public static HashMap<File, Boolean> transfer(ArrayList<File> files, String hostIP, String hostUname, String hostPwd) throws FileTransferException, ResourceReleaseException, ConnectionException{
		return transfer(files, hostIP, null, hostUname, hostPwd, null, null);
	}
/****************************************************************************/
	/**
	 * Performs a transfer of all files held in the files array list to the hostIP address
	 * via SFTP
	 *
	 * @param files - ArrayList of File Objects to be transferred via SFTP
	 * @param hostIP - The host address to transfer the files to
	 * @param hostPort - The host Port to transfer the files to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @param hostDirectory - The hosts directory to transfer the files to
	 * @param proxyHTTP - The ProxyHTTP object for use
	 * @return HashMap<File, Boolean> - Returns the File object along with a boolean value regarding if the file was transferred, or not.
	 * @throws FileTransferException
	 * @throws ResourceReleaseException
	 * @throws ConnectionException
	 */
	public static HashMap<File, Boolean> transfer(List<File> files, String hostIP, Integer hostPort, String hostUname, String hostPwd, String hostDirectory, ProxyHTTP proxyHTTP) throws FileTransferException, ResourceReleaseException, ConnectionException{

		// Only successful files get an entry, always with the value true. A failed file ends the
		// whole call with an exception, so the map never holds false.
		HashMap<File, Boolean> transferred = new HashMap<>();

		SFTPClient sftpClient = new SFTPClient();
		InputStream inputStream = null;
		try {
			// A ConnectionException thrown by getClient is rethrown as-is by the first catch, not
			// wrapped.
			sftpClient = getClient(hostIP, hostPort, hostUname, hostPwd, proxyHTTP);
			
			// An unconnected client makes the method return an empty map instead of throwing.
			if(sftpClient.isConnected()){
				if(hostDirectory != null)
					sftpClient.getClient().cd(hostDirectory);

				for(File file : files){
					// Reassigned for each file, so the finally block only closes the last stream.
					// Earlier streams were already closed inside the loop.
					inputStream = new FileInputStream(file);
					// The upload keeps only the local file name, placed under the current remote
					// directory. Two files with the same name in different local folders overwrite
					// each other remotely.
					sftpClient.getClient().put(inputStream, file.getName());
					// This is closed before the file is marked as transferred, so a close failure
					// reports the file as failed.
					close(inputStream);
					transferred.put(file, true);
					LOG.info("Transferred: {}", file.getName());
				}
			}
		} catch (ConnectionException e) {
			new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "transfer", e);
			throw e;
		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "transfer", e);
			// Every other failure is reported and rethrown as FileTransferException carrying only
			// the message, so the original stack trace is lost.
			throw new FileTransferException(e.getMessage());
		} finally {
			// The input stream is closed before the connection, and either close can throw
			// ResourceReleaseException. If close(inputStream) throws, close(sftpClient) is
			// skipped.
			close(inputStream);
			close(sftpClient);
		}

		return transferred;
	}
/****************************************************************************/
	/**
	 * Establish and return an SFTPClient
	 * 
	 * @param hostIP - The host address to connect to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @return SFTPClient - Returns the SFTPClient holding the session and SFTP channel
	 * @throws ConnectionException 
	 */
	public static SFTPClient getClient(String hostIP, String hostUname, String hostPwd) throws ConnectionException{
		return getClient(hostIP, null, hostUname, hostPwd, null);
	}
	
/****************************************************************************/
	/**
	 * Establish and return an SFTPClient
	 * 
	 * @param hostIP - The host address to connect to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @param proxyHTTP - The ProxyHTTP object for use
	 * @return SFTPClient - Returns the SFTPClient holding the session and SFTP channel
	 * @throws ConnectionException 
	 */
	public static SFTPClient getClient(String hostIP, String hostUname, String hostPwd, ProxyHTTP proxyHTTP) throws ConnectionException{
		return getClient(hostIP, null, hostUname, hostPwd, proxyHTTP);
	}
/****************************************************************************/
	/**
	 * Establish and return an SFTPClient
	 * 
	 * @param hostIP - The host address to connect to
	 * @param hostPort - The host Port to connect to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @return SFTPClient - Returns the SFTPClient holding the session and SFTP channel
	 * @throws ConnectionException 
	 */
	public static SFTPClient getClient(String hostIP, Integer hostPort, String hostUname, String hostPwd) throws ConnectionException{
		return getClient(hostIP, hostPort, hostUname, hostPwd, null);
	}
/****************************************************************************/
	/**
	 * Establish and return an SFTPClient
	 * 
	 * @param hostIP - The host address to connect to
	 * @param hostPort - The host Port to connect to
	 * @param hostUname - The hosts username
	 * @param hostPwd - The hosts password
	 * @param proxyHTTP - The ProxyHTTP object for use
	 * @return SFTPClient - Returns the SFTPClient holding the session and SFTP channel
	 * @throws ConnectionException 
	 */
	public static SFTPClient getClient(String hostIP, Integer hostPort, String hostUname, String hostPwd, ProxyHTTP proxyHTTP) throws ConnectionException{
		// Returned as-is, with neither session nor channel set, if connect() returns without the
		// session reaching the connected state.
		SFTPClient sftpClient = new SFTPClient();
		try {
			//Setup the JSch configuration
			Hashtable<String, String> jSCHConfig = new Hashtable<String, String>();
			// Applied through the static JSch.setConfig, so this setting changes JSch behaviour
			// for every session in the JVM, not just this one.
			jSCHConfig.put(SFTP_CONFIG_KEY, SFTP_CONFIG_VALUE);

			//Setup the JSCH ready to open a new session
			JSch localJSch = new JSch();
			JSch.setConfig(jSCHConfig);
			// Port, proxy and password must all be set before connect(). Settings made afterwards
			// have no effect on the open session.
			Session sshSession = localJSch.getSession(hostUname, hostIP);
			if(proxyHTTP!=null)
				sshSession.setProxy(proxyHTTP);
			sshSession.setPassword(hostPwd);
			if(hostPort != null)
				sshSession.setPort(hostPort);

			//Connect with the user details
			sshSession.connect();
			// The session is stored before the channel opens, so close() can release it even when
			// no channel follows.
			sftpClient.setSession(sshSession);
			
			if(sshSession.isConnected()){
				//Open a new SFTP channel
				Channel channel = sshSession.openChannel(SFTP_CHANNEL);
				// The channel must be connected before the cast ChannelSftp is used for cd, get or
				// put.
				channel.connect();
				ChannelSftp client = (ChannelSftp) channel;
				sftpClient.setClient(client);
			}

		} catch (Exception e) {
			// Any JSch or setup failure is reported and turned into ConnectionException with only
			// the message. A session that connected before the failure is disconnected here, since
			// the caller never receives it.
			if(sftpClient.isSessionConnected())
				sftpClient.getSession().disconnect();
			new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "getClient", e);
			throw new ConnectionException(e.getMessage());
		}
		
		return sftpClient;
	}

/****************************************************************************/
	/**
	 * Close the open connections
	 * 
	 * @param sftpClient
	 * @throws ResourceReleaseException
	 */
	public static void close(SFTPClient sftpClient) throws ResourceReleaseException{

		try {
			// The channel is disconnected before the session, since the channel runs over that
			// session. A null sftpClient leads to a ResourceReleaseException rather than a silent
			// return.
			if(sftpClient.isClientConnected())
				sftpClient.getClient().disconnect();
			
			if(sftpClient.isSessionConnected())
				sftpClient.getSession().disconnect();

		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, "SFTPManager", "close", e);
			throw new ResourceReleaseException(e.getMessage());
		}

	}
/****************************************************************************/
}
