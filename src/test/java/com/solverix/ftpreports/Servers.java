package com.solverix.ftpreports;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solverix.ftpreports.config.PropertiesConfig;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.io.IoAcceptor;
import org.apache.sshd.common.io.IoServiceEventListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * The partner servers for the production profile, started once in the test JVM on free loopback
 * ports: an SFTP server (password: the user name followed by "-password", as in
 * application.properties), an FTP server, an HTTP proxy that records each CONNECT, and an SMTP
 * server.
 */
public class Servers {

	public static Path sftpRoot;
	public static final UnixFakeFileSystem ftpFiles = new UnixFakeFileSystem();
	/**
	 * Proxy threads add to this while the test thread reads it, hence the copy-on-write list.
	 */
	public static final List<String> connects = new CopyOnWriteArrayList<>();
	/**
	 * Null until start runs; production() uses it to start the servers only once.
	 */
	public static GreenMail mail;
	private static SshServer sftp;
	private static FakeFtpServer ftp;
	private static HttpProxyServer proxy;

	private static void start() throws Exception {
		sftpRoot = Files.createTempDirectory("sftp");
		// The partner directories exist up front, so uploads and reads under them find their
		// parent.
		for (String dir : new String[] { "esky", "travelclub", "lifemiles/request", "lifemiles/response", "qatar/request" })
			Files.createDirectories(sftpRoot.resolve(dir));
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port; production() reads back the port actually
		// bound.
		sftp.setPort(0);
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Same rule as the shipped settings: the password is the user name plus "-password".
		sftp.setPasswordAuthenticator((user, password, session) -> password.equals(user + "-password"));
		sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Each session's root is sftpRoot, so a path such as "esky" resolves inside it.
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
		// An SSH server speaks first, and the proxy drops what arrives before its tunnel to the client
		// is open: each accepted connection waits a moment before the server's greeting.
		sftp.setIoServiceEventListener(new IoServiceEventListener() {
			@Override
			public void connectionAccepted(IoAcceptor acceptor, SocketAddress local, SocketAddress remote,
					SocketAddress service) {
				try {
					// 500 ms gives the proxy time to open its tunnel before the server's greeting
					// is sent.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
			}
		});
		sftp.start();

		ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		for (String user : new String[] { "easycar", "pelikan" }) {
			ftpFiles.add(new DirectoryEntry("/" + user));
			// Home is "/", so uploads must name the user's directory, as in "/easycar/...".
			ftp.addUserAccount(new UserAccount(user, user + "-password", "/"));
		}
		ftp.setFileSystem(ftpFiles);
		ftp.start();

		proxy = DefaultHttpProxyServer.bootstrap().withAddress(new java.net.InetSocketAddress("127.0.0.1", 0))
				.withFiltersSource(new HttpFiltersSourceAdapter() {
					@Override
					public HttpFilters filterRequest(HttpRequest request, ChannelHandlerContext ctx) {
						if (request.method() == HttpMethod.CONNECT)
							connects.add(request.uri());
						// Recording only; the request goes through unchanged.
						return super.filterRequest(request, ctx);
					}
				}).start();

		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
	}

	/** Points the settings that PropertiesConfig holds at the servers, in the production profile. */
	public static synchronized void production() throws Exception {
		// Synchronized, so concurrent callers cannot start the servers twice.
		if (mail == null)
			start();
		Properties settings = new PropertiesConfig().getProperties();
		settings.setProperty("server.profile", "production");
		// The SFTP reports reach their servers through this proxy port.
		settings.setProperty("SFTP_PROXY_PORT", "" + proxy.getListenAddress().getPort());
		for (String key : new String[] { "ESKY", "TRAVELCLUB", "LIFEMILES", "QATAR" })
			settings.setProperty(key + "_HOST_PORT", "" + sftp.getPort());
		for (String key : new String[] { "EASYCAR", "PELIKAN" })
			settings.setProperty(key + "_HOST_PORT", "" + ftp.getServerControlPort());
		// The SMTP port is set as a system property, not among the PropertiesConfig settings.
		System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
		// Every test sees only its own mails and CONNECTs.
		mail.purgeEmailFromAllMailboxes();
		connects.clear();
	}

	/** Back to the test profile and the shipped settings. */
	public static void testProfile() throws Exception {
		Properties settings = new PropertiesConfig().getProperties();
		settings.setProperty("server.profile", "test");
		// Restores the passwords that tests set to wrong values.
		settings.setProperty("ESKY_HOST_PASSWORD", "esky-password");
		settings.setProperty("QATAR_HOST_PASSWORD", "qatar-password");
		settings.setProperty("TITAN_DATABASE_CONNECTION_PASSWORD", "<DB_PASSWORD>");
	}

	/** Turns the SFTP subsystem off or on; the server keeps accepting SSH sessions either way. */
	public static void sftpSubsystem(boolean on) {
		sftp.setSubsystemFactories(on ? List.of(new SftpSubsystemFactory()) : List.of());
	}

	/** Whether every SSH session of the SFTP server has ended, after waiting up to five seconds. */
	public static boolean sftpSessionsEnded() throws InterruptedException {
		// 50 waits of 100 ms give the five seconds.
		for (int i = 0; i < 50 && !sftp.getActiveSessions().isEmpty(); i++)
			Thread.sleep(100);
		return sftp.getActiveSessions().isEmpty();
	}

	/** The copies of the mails with this subject, one per recipient. */
	public static List<MimeMessage> mails(String subjectStart) throws Exception {
		List<MimeMessage> found = new ArrayList<>();
		for (MimeMessage m : mail.getReceivedMessages())
			if (m.getSubject().startsWith(subjectStart))
				found.add(m);
		return found;
	}

	public static List<String> recipients(MimeMessage m) throws Exception {
		List<String> to = new ArrayList<>();
		for (Address a : m.getAllRecipients())
			to.add(a.toString());
		return to;
	}

	/** The body text, then the attachment names. */
	public static List<String> parts(MimeMessage m) throws Exception {
		Multipart parts = (Multipart) m.getContent();
		List<String> names = new ArrayList<>();
		// Line endings are normalised to "\n" so bodies compare with plain strings.
		names.add(((String) parts.getBodyPart(0).getContent()).replace("\r\n", "\n"));
		// Parts from index 1 on are the attachments.
		for (int i = 1; i < parts.getCount(); i++)
			names.add(parts.getBodyPart(i).getFileName());
		return names;
	}
}
