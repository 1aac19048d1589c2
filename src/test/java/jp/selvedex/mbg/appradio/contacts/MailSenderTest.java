/*
 * Sends mail through a local GreenMail SMTP server with MailSender. Before each test, setUp starts
 * the server on a free port, registers the account with its password and points mail.smtp.host and
 * mail.smtp.port at it. tearDown clears those properties and stops the server, so each test sees
 * an empty mailbox. One test checks the subject, sender, recipient and HTML part of a delivered
 * mail; the other checks that a wrong password ends in AuthenticationFailedException and that
 * nothing is delivered.
 */
package jp.selvedex.mbg.appradio.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The location mail goes through SMTP with the account's login; GreenMail on this machine is the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailSenderTest {
	private static final String ACCOUNT = "driver@gmail.com";
	/**
	 * The HTML body, compared verbatim with the received part.
	 */
	private static final String LINK = "<a href='http://maps.google.com/maps?q=35.681236,139.767125' target='_blank'>My Current Location Link</a>";

	private GreenMail greenMail;

	@Before
	public void setUp() {
		// A dynamic port keeps runs from clashing on a fixed port.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		greenMail.setUser(ACCOUNT, "secret");
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	@After
	public void tearDown() {
		// Cleared so that no later test reaches for the stopped server.
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		greenMail.stop();
	}

	@Test
	public void theMailWithThePositionLinkReachesTheRecipient() throws Exception {
		new MailSender(ACCOUNT, "secret").sendMail("My location", LINK, ACCOUNT, "friend@example.com", "jp.selvedex.test");

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("My location", received[0].getSubject());
		assertEquals(ACCOUNT, received[0].getFrom()[0].toString());
		assertEquals("friend@example.com", received[0].getAllRecipients()[0].toString());
		// The content arrives as a multipart, and its first part must be text/html holding the
		// link unchanged.
		BodyPart html = ((MimeMultipart) received[0].getContent()).getBodyPart(0);
		assertTrue(html.isMimeType("text/html"));
		assertEquals(LINK, html.getContent());
	}

	@Test
	public void theAccountCheckPassesOnlyWithTheRightPassword() throws Exception {
		new MailSender(ACCOUNT, "secret").chechMail(ACCOUNT, "secret");
		try {
			new MailSender(ACCOUNT, "wrong").chechMail(ACCOUNT, "wrong");
			fail("a wrong password was accepted");
		} catch (AuthenticationFailedException expected) {
		}
		try {
			new MailSender(ACCOUNT, "wrong").sendMail("My location", LINK, ACCOUNT, "friend@example.com", "jp.selvedex.test");
			fail("a mail went out with a wrong password");
		} catch (AuthenticationFailedException expected) {
		}
		// Zero also shows that the successful chechMail call above delivered no mail.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
