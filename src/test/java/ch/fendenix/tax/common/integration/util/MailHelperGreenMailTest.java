/*
 * Sends mail through MailHelper to a GreenMail SMTP server on 127.0.0.1. Before each test the
 * server starts on a free port and the installed test configuration gets the transport, host,
 * port, sender address and sender name; the server stops afterwards. The string overloads of
 * sendMail return a status code, while sendMail(Email) after setFromTaxme uses the configured
 * sender and throws EmailSendingException on failure.
 */
package ch.fendenix.tax.common.integration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.failure.EmailSendingException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import javax.mail.Message.RecipientType;

import org.codemonkey.simplejavamail.Email;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * MailHelper (javax.mail 1.4.7 and simple-java-mail) sending to a GreenMail SMTP server on loopback,
 * with the settings taken from the ApplicationConfig.
 */
class MailHelperGreenMailTest {

	private GreenMail greenMail;
	private TestApplicationConfig config;

	@BeforeEach
	void startServer() {
		// Port 0 with dynamicPort lets the server pick a free port, which is known only after
		// start.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		config = TestApplicationConfig.install();
		config.setProperty(ApplicationConfig.KEY_MAIL_TRANSPORT_PROTOCOL, "smtp");
		config.setProperty(ApplicationConfig.KEY_MAIL_SMTP_HOST, "127.0.0.1");
		// Set after start so the configuration gets the port the server actually bound.
		config.setProperty(ApplicationConfig.KEY_MAIL_SMTP_PORT, String.valueOf(greenMail.getSmtp().getPort()));
		config.setProperty(ApplicationConfig.KEY_MAIL_SENDER_ADDRESS, "steuern@example.org");
		config.setProperty(ApplicationConfig.KEY_MAIL_SENDER_NAME, "Steuerverwaltung");
	}

	@AfterEach
	void stopServer() {
		greenMail.stop();
	}

	@Test
	void sendsMailToTheConfiguredServer() throws Exception {
		// Sent to anna with a copy to kopie, and with umlauts in subject and body to check the
		// encoding survives.
		int status = new MailHelper().sendMail("absender@example.org", "anna@example.org", "kopie@example.org", null,
			"Bestätigung Ihrer Steuererklärung", "Grüezi, Ihre Erklärung ist eingegangen.");

		assertEquals(MailHelper.Status.OK.getCode(), status);
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length); // one delivery per recipient
		assertEquals("Bestätigung Ihrer Steuererklärung", received[0].getSubject());
		assertEquals("absender@example.org", received[0].getFrom()[0].toString());
		// Trimmed since the received body may end with a line break.
		assertEquals("Grüezi, Ihre Erklärung ist eingegangen.", received[0].getContent().toString().trim());
	}

	@Test
	void sendsAnEmailFromTheConfiguredSender() throws Exception {
		MailHelper helper = new MailHelper();
		Email email = new Email();
		// Fills the From field from the configured sender address and name.
		helper.setFromTaxme(email);
		email.addRecipient("Anna", "anna@example.org", RecipientType.TO);
		email.setSubject("Quittung");
		email.setText("Besten Dank");
		helper.sendMail(email);

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Quittung", received[0].getSubject());
		// The sender name and address come from the two configuration keys, not from the Email
		// built here.
		assertEquals("Steuerverwaltung <steuern@example.org>", received[0].getFrom()[0].toString());
	}

	@Test
	void reportsFailureWhenTheServerIsDown() {
		// With the server stopped, nothing listens on the configured port.
		greenMail.stop();
		// The four-argument string overload reports FAILURE as a return code, while the Email
		// overload throws.
		MailHelper helper = new MailHelper();
		assertEquals(MailHelper.Status.FAILURE.getCode(),
			helper.sendMail("absender@example.org", "anna@example.org", "Test", "Inhalt"));

		Email email = new Email();
		helper.setFromTaxme(email);
		email.addRecipient("Anna", "anna@example.org", RecipientType.TO);
		email.setSubject("Test");
		email.setText("Inhalt");
		assertThrows(EmailSendingException.class, () -> helper.sendMail(email));
	}
}
