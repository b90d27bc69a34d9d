/*
 * Tests the generate flow end to end against a local HTTPS server process, started once for the
 * class on loopback port 443 from stubs/MemeServer.java. Each test picks a template, taps 生成
 * through the helpers in MainActivityTest, and then checks the request the server logged, the
 * saved GIF, toasts and dialogs. The server writes one "METHOD path body" line per request to the
 * log file, and the first test reads that file back to see what the app posted. MainActivity.Local
 * is emptied around every test so that saved-file numbering starts fresh.
 */
package com.melletro.bjb;

import static com.melletro.bjb.MainActivityTest.choose;
import static com.melletro.bjb.MainActivityTest.find;
import static com.melletro.bjb.MainActivityTest.generate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** Runs the jobs that need the meme server against stubs/MemeServer.java, started here. */
@RunWith(RobolectricTestRunner.class)
public class GenerateTest
{
	/**
	 * The process's stdout and stderr are both redirected here, so a failed start leaves its
	 * output for the startup exception to include.
	 */
	private static final Path LOG = Path.of("target/meme-server.log");
	private static Process server;

	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The relative source path resolves against the working directory, so tests must run from
		// the project root. Reusing java.home launches the server on the same JDK that runs the
		// tests.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java","stubs/MemeServer.java").redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
		// Polls until something accepts a TCP connection on loopback port 443, with at most 300
		// sleeps of 100 ms, roughly 30 seconds.
		for(int tries = 0;;++tries)
		{
			try(Socket probe = new Socket(InetAddress.getLoopbackAddress(),443))
			{
				return;
			}
			catch(Exception notYet)
			{
				// Gives up at once if the process has exited, because it can no longer start
				// listening.
				if(tries == 300 || !server.isAlive()) throw new IllegalStateException(Files.readString(LOG),notYet);
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.destroy();
		// Waiting for exit frees port 443 before the stalling test binds it or the server is
		// started again.
		server.waitFor();
	}

	/**
	 * listFiles gives null when Local does not exist yet, which the loop guard allows; File.delete
	 * fails on non-empty subfolders.
	 */
	@Before
	@After
	public void emptyLocal()
	{
		File[] files = MainActivity.Local.listFiles();
		for(int i = 0;files != null && i < files.length;++i) files[i].delete();
	}

	@Test
	public void generateSendsCaptionsSavesAndPreviewsTheGif() throws Exception
	{
		choose(activity,1);
		// find walks the views in layout order, so index 2 is the third caption field.
		find(activity.getWindow().getDecorView(),EditText.class).get(2).setText("也不会吃你们一口饭");
		Dialog preview = generate(activity);

		String sent = null;
		for(String line : Files.readAllLines(LOG))
		{
			// Keeps the last matching line, because earlier tests in the same server run may have
			// posted too; the JSON starts at the first '{' after the path.
			if(line.startsWith("POST /api/wangjingze/make ")) sent = line.substring(line.indexOf('{'));
		}
		JSONObject captions = new JSONObject(sent);
		// Four keys means one entry per field of template 1; the untouched fields are expected to
		// carry their default text.
		assertEquals(4,captions.length());
		assertEquals("我王境泽就是饿死",captions.getString("0"));
		assertEquals("死外边 从这跳下去",captions.getString("1"));
		assertEquals("也不会吃你们一口饭",captions.getString("2"));
		assertEquals("真香",captions.getString("3"));

		File saved = new File(MainActivity.Local,"王境泽.gif");
		// ImageIO.read gives null for bytes it cannot decode, so this checks that a real image was
		// saved.
		assertNotNull(ImageIO.read(saved));
		assertEquals("已保存到" + saved.getPath(),ShadowToast.getTextOfLatestToast());
		GifImageView gif = find(preview.getWindow().getDecorView(),GifImageView.class).get(0);
		assertTrue(gif.getDrawable() instanceof GifDrawable);

		byte[] first = Files.readAllBytes(saved.toPath());
		// A second generation must go to "王境泽 (1).gif" and leave the first file's bytes as they
		// were.
		generate(activity);
		assertNotNull(ImageIO.read(new File(MainActivity.Local,"王境泽 (1).gif")));
		assertArrayEquals(first,Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void anotherStatusCodeEndsInTheErrorDialog() throws Exception
	{
		// POS is static, so the finally block restores index 5; otherwise the change would leak
		// into later tests in the JVM.
		MainActivity.POS[5] = "unknown";
		try
		{
			choose(activity,5);
			Dialog error = generate(activity);
			String text = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
			assertTrue(text,text.contains("未知状态码：404"));
			assertFalse(MainActivity.Local.exists() && MainActivity.Local.list().length > 0);
		}
		finally
		{
			MainActivity.POS[5] = "mianjinge";
		}
	}

	/** The stand-in server is swapped for one that sends the GIF's first bytes and then nothing more. */
	@Test
	public void aStalledDownloadEndsInTheErrorDialog() throws Exception
	{
		stopServer();
		HttpsServer stalling = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),443),0);
		stalling.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		CountDownLatch end = new CountDownLatch(1);
		stalling.createContext("/",exchange ->
		{
			boolean post = exchange.getRequestMethod().equals("POST");
			// POST answers the 12-byte path "/stalled.gif". GET promises 100 bytes but sends only
			// the 6 of "GIF89a", so the app's read blocks until its timeout fires.
			exchange.sendResponseHeaders(200,post ? 12 : 100);
			exchange.getResponseBody().write((post ? "/stalled.gif" : "GIF89a").getBytes());
			exchange.getResponseBody().flush();
			try
			{
				// The latch holds the GET exchange open, so the connection neither completes nor
				// closes.
				if(!post) end.await();
			}
			catch(InterruptedException stopped)
			{
			}
			exchange.close();
		});
		// A cached pool keeps the blocked GET thread from holding up other exchanges.
		stalling.setExecutor(Executors.newCachedThreadPool());
		stalling.start();
		try
		{
			Dialog error = generate(activity);
			String text = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
			assertTrue(text,text.startsWith("java.net.SocketTimeoutException"));
		}
		finally
		{
			// Releasing the latch first lets stop(0) finish; restarting the process restores the
			// server for later tests.
			end.countDown();
			stalling.stop(0);
			startServer();
		}
	}
}
