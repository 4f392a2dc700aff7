/*
 * Tests of the news check that the main screen makes on start, plus direct tests of
 * TattooCamNewsParser. Before each test, serve() starts a local HttpServer that answers
 * /huecamerafx_announce.xml with the current announcement string, and stop() shuts it down
 * afterwards. firstStart clears the static _hasCheckNews flag so that each start behaves like the
 * first start of a new process. The news tests wait with Support.idleUntil, which idles the main
 * looper and polls the condition every 20 ms for up to 250 tries.
 */
package com.garlerix.HueCameraFX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.garlerix.tattoocamNews.TattooCamNewsParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The news server's part is played on 127.0.0.1:80, where the hosts file sends news.example. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * %s becomes the effect. The newlines around maxver and link check that surrounding whitespace
	 * still lets the entry match and the link open as the bare URL.
	 */
	private static final String ENTRY = "<news><entry><version>7</version><effect>\n%s\n</effect>"
		+ "<minver>1</minver><maxver>\n100\n</maxver><title>New effects</title><text>Try them</text>"
		+ "<link>\nhttp://news.example/more\n</link></entry></news>";

	private HttpServer server;
	/**
	 * The announcement is read on each request, so a test must set it before calling firstStart.
	 */
	private String announcement;

	@Before
	public void serve() throws Exception {
		// A backlog of 0 lets the system choose the connection queue length.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/huecamerafx_announce.xml", exchange -> {
			byte[] body = announcement.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** A new process: the main screen checks the news on its first start only. */
	private static HueCameraFXActivity firstStart() {
		// The flag is static, so it would otherwise stay set across the activities started in one
		// JVM.
		ReflectionHelpers.setStaticField(HueCameraFXActivity.class, "_hasCheckNews", false);
		return Support.startMain();
	}

	@Test
	public void showsTheAnnouncementOnceAndOpensItsLink() throws Exception {
		announcement = String.format(ENTRY, "ALL");
		HueCameraFXActivity main = firstStart();
		// idleUntil returns false after about five seconds, so a missing dialog fails here instead
		// of hanging the test.
		assertTrue(Support.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New effects", shadowOf(news).getTitle().toString());
		// The positive button is what opens the entry's link.
		news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Support.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://news.example/more", link.getDataString());

		// reset clears the latest dialog, so the null check below can only see a dialog from the
		// second start.
		ShadowAlertDialog.reset();
		firstStart();
		// A condition that is never true makes idleUntil wait its full five seconds, giving the
		// second check time to finish.
		Support.idleUntil(() -> false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // version 7 was shown already
	}

	@Test
	public void newsForAnotherPackageIsOnlyToasted() throws Exception {
		// "PRO" targets another package, unlike the "ALL" used above.
		announcement = String.format(ENTRY, "PRO");
		firstStart();
		assertTrue(Support.idleUntil(() -> "NONE TARGET PKG NEWS".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noServerNoNews() throws Exception {
		// With the server stopped before the start, the request cannot connect.
		server.stop(0);
		HueCameraFXActivity main = firstStart();
		Support.idleUntil(() -> false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A failed fetch must neither show a dialog nor finish the main screen.
		assertFalse(main.isFinishing());
	}

	@Test
	public void parserRules() throws Exception {
		// The title under meta and the link nested in extra sit outside an entry's direct
		// children, so the parser must ignore them.
		String xml = "<?xml version=\"1.0\"?><news><meta><title>not an entry</title></meta>"
			+ "<entry><version>\n2\n</version><title>First</title><extra><link>nested</link></extra></entry>"
			+ "<entry><version>1</version><effect>FREE</effect><minver>3</minver><maxver>9</maxver>"
			+ "<title>Second</title><text>Body</text><link>http://x/</link></entry></news>";
		List<TattooCamNewsParser.Entry> entries = new TattooCamNewsParser()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// Only the two entry elements become entries; meta does not.
		assertEquals(2, entries.size());
		TattooCamNewsParser.Entry first = entries.get(0), second = entries.get(1);
		assertEquals("\n2\n", first.version); // kept as written
		assertEquals("First", first.title);
		assertEquals("", first.link); // a nested element is not the entry's
		// Elements that are missing from an entry come back as empty strings, not null.
		assertEquals("", first.maxver);
		// Joining the six fields checks them all in one assertion.
		assertEquals("FREE|3|9|Second|Body|http://x/", String.join("|", second.effect, second.minver,
			second.maxver, second.title, second.text, second.link));
	}
}
