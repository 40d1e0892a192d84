package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Downloads from a real FTP server (Apache FtpServer) on 127.0.0.1. */
class FtpDownloadThreadTest
{
	@TempDir
	File dir;

	@Test
	void downloadsToFileAndMemoryAndReportsAMissingFile() throws Exception
	{
		File served = new File(dir, "served");
		served.mkdir();
		Files.writeString(new File(served, "hello.txt").toPath(), "hello over ftp\n");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("phone");
		user.setPassword("secret");
		user.setHomeDirectory(served.getPath());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		List<String> statuses = new CopyOnWriteArrayList<String>();
		PhoneEngine engine = new PhoneEngine()
		{
			public void showStatus(String text) { statuses.add(text); }
		};
		try
		{
			engine.ftpUrl = "ftp://phone:secret@127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort() + "/FILENAME";
			File local = new File(dir, "local.txt");
			run(new FtpDownloadThread(engine, "", "hello.txt", local.getPath(), FtpDownloadThread.MODE_NONE));
			assertEquals("hello over ftp\n", Files.readString(local.toPath()));

			engine.ftpToMemory = 1;
			run(new FtpDownloadThread(engine, "", "hello.txt", new File(dir, "unused.txt").getPath(), FtpDownloadThread.MODE_NONE));
			assertEquals("hello over ftp\n", engine.ftpContent);
			assertEquals(0, engine.ftpToMemory);
			assertFalse(new File(dir, "unused.txt").exists());
			assertTrue(statuses.isEmpty());

			run(new FtpDownloadThread(engine, "", "missing.txt", new File(dir, "missing.txt").getPath(), FtpDownloadThread.MODE_NONE));
			assertEquals(1, statuses.size());
			assertTrue(statuses.get(0).startsWith("ERROR: download failed"), statuses.get(0));

			// a connection that drops after some bytes is a failed download too
			try (java.net.ServerSocket cut = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
			{
				new Thread(() -> {
					try (java.net.Socket s = cut.accept())
					{
						s.getInputStream().read(new byte[1000]);
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
					}
					catch (Exception e)
					{
					}
				}).start();
				run(new FtpDownloadThread(engine, "http://127.0.0.1:" + cut.getLocalPort(), "cut.txt", new File(dir, "cut.txt").getPath(), FtpDownloadThread.MODE_NONE));
			}
			assertEquals(2, statuses.size());
		}
		finally
		{
			server.stop();
		}
	}

	static void run(Thread t) throws InterruptedException
	{
		t.start();
		t.join(15000);
		assertFalse(t.isAlive());
	}
}
