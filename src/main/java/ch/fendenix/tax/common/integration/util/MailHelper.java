/*
 * Sends plain mail over SMTP, either as a prepared simplejavamail Email or as a JavaMail
 * MimeMessage built from address strings. Settings come from ApplicationConfig in the no-argument
 * constructor, or from constructor arguments. Each send first builds a JavaMail Session from them
 * via createSession, which yields null when no host is set. The Email path reports failure by
 * throwing EmailSendingException, while the string path logs and returns a Status code.
 */
package ch.fendenix.tax.common.integration.util;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.failure.EmailSendingException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.codemonkey.simplejavamail.Email;
import org.codemonkey.simplejavamail.MailException;
import org.codemonkey.simplejavamail.Mailer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailHelper {
	
	private static final Logger LOG = LoggerFactory.getLogger(MailHelper.class);
	
	
	private static final String MAIL_TRANSPORT_PROTOCOL_PROPERTY_KEY = "mail.transport.protocol";

    private static final String MAIL_SMTP_HOST_PROPERTY_KEY = "mail.smtp.host";

    private static final String MAIL_SMTP_PORT_PROPERTY_KEY = "mail.smtp.port";

    private static final String MAIL_SMTP_USER_PROPERTY_KEY = "mail.smtp.user";

    private static final String MAIL_SMTP_PASSWORD_PROPERTY_KEY = "mail.smtp.password";
    
    private static final String MAIL_SENDER_NAME_PROPERTY_KEY = "mail.confirmation.sender.name";
    private static final String MAIL_SENDER_ADDRESS_PROPERTY_KEY = "mail.confirmation.sender.address";


	/**
	 * Result codes returned by the string-based sendMail: 1 for a sent message, 2 for any failure.
	 */
	public enum Status {
		OK(1),
		FAILURE(2);

		private int code;

		Status(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final String protocol;
	private final String host;
	private final String port;

	/**
	 * Not final because only some constructors set them; with the three-argument constructor all
	 * four stay null, so no authentication is configured and setFromTaxme passes a null name and
	 * address.
	 */
	private String user;
	private String password;
	private String senderName;
	private String senderAddress;

	public MailHelper() {
		ApplicationConfig config = ApplicationConfig.getInstance();
		protocol = config.getMailTransportProtocol();
		host = config.getMailSmtpHost();
		port = config.getMailSmtpPort();
		user = config.getMailSmtpUser();
		password = config.getMailSmtpPassword();
		senderName = config.getMailSenderName();
		senderAddress = config.getMailSenderAdress();

	}
	
	public MailHelper(String protocol, String host, String port) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}

	public MailHelper(String protocol, String host, String port, String user, String password) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}
	
	/**
	 * Copies the configured sender name and address onto the email; only the no-argument
	 * constructor loads these.
	 */
	public void setFromTaxme(Email email){
		email.setFromAddress(senderName, senderAddress);
	}

	public void sendMail(Email email){
		try {
			// The session serves only as a check that a host is configured; it is not used
			// further, as Mailer receives host, port, user and password directly.
			Session session = createSession();
			if(session == null){
				String message="could not create session to send mail";
				LOG.warn(message);
				throw new EmailSendingException(message);
			}

			// A null or non-numeric port, for example "25a", makes parseInt throw
			// NumberFormatException, which is rethrown below as EmailSendingException.
			Mailer mailer = new Mailer(host, Integer.parseInt(port), user, password);
			mailer.sendMail(email);
		} catch (NumberFormatException e) {
			String message="error in converting number (port)";
			LOG.warn(message, e);
			throw new EmailSendingException(message, e);
		} catch (MailException e) {
			String message = "error in sending mail";
			LOG.warn(message, e);
			throw new EmailSendingException(message, e);
		}
		
	}

	public int sendMail(String fromAddress, String toAddress,
			String subject, String content) {
		return sendMail(fromAddress, toAddress, null, null, subject, content);
        
    }
	/**
	 * Returns Status.OK.getCode() (1) when Transport.send succeeds, otherwise
	 * Status.FAILURE.getCode() (2); mail errors are logged, not thrown.
	 */
	public int sendMail(String fromAddress, String toAddress, String ccAddress,
			String bccAddress, String subject, String content) {
        try {
        	Session session = createSession();
        	if(session == null){
        		LOG.warn("could not create session to send mail");
        		return Status.FAILURE.getCode();
        	}
			Message msg = new MimeMessage(session);
            // set from attribute
            if (fromAddress != null) {
                msg.setFrom(new InternetAddress(fromAddress));
            } else {
                // Without an explicit sender, falls back to JavaMail's default From address for
                // this session.
                msg.setFrom();
            }

            // add To Addresses
            try {
            	msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress, false));
			} catch (AddressException ae) {
				LOG.warn("mail recipients could not be set", ae);
				return Status.FAILURE.getCode();
			}

            if (ccAddress != null) {
            	// A malformed CC or BCC list throws AddressException, which is a
            	// MessagingException, and so ends in the outer catch with FAILURE.
            	msg.addRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddress, false));
            }

            if (bccAddress != null) {
            	msg.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddress, false));
            }

            // The subject is MIME-encoded in ISO-8859-1 to match the body charset declared on the
            // next line.
            msg.setSubject(encodeMailString(subject));
            msg.setContent(content, "text/plain;charset=iso-8859-1");
            msg.setSentDate(new Date());

            // Send mail:
            try {
            Transport.send(msg);
            return Status.OK.getCode();
            }catch(SendFailedException sfe){
            	// Puts the addresses the server rejected into the log message.
            	String invalidAdressesAsString = Arrays.toString(sfe.getInvalidAddresses());
            	LOG.warn("Invalid receiver address specified '"+invalidAdressesAsString+"'", sfe);
            	return Status.FAILURE.getCode();
            }
        } catch (MessagingException ex) {
			LOG.warn("error in sending mail", ex);
			return Status.FAILURE.getCode();
        }
    }

	/**
	 * Builds JavaMail properties from the non-null settings only. It logs and returns null when
	 * host is null, since port, credentials and sender keys are added only inside the host branch.
	 */
	private Session createSession(){
		final Properties props = new Properties();
        if (protocol != null) {
            props.put(MAIL_TRANSPORT_PROTOCOL_PROPERTY_KEY, protocol);
        }

        if (host != null) {
            props.put(MAIL_SMTP_HOST_PROPERTY_KEY, host);
            if (port != null) {
                props.put(MAIL_SMTP_PORT_PROPERTY_KEY, port);
            }

            if (user != null) {
                props.put(MAIL_SMTP_USER_PROPERTY_KEY, user);
            }

            if (password != null) {
                props.put(MAIL_SMTP_PASSWORD_PROPERTY_KEY, password);
            }

            Authenticator authenticator = null;
            // SMTP authentication is switched on only when both user and password are present;
            // with just one of them the properties carry it but no Authenticator is supplied.
            if (user != null && password != null) {
                props.put("mail.smtp.auth", "true");
                authenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password);
                    }
                };
            }
            
            if(senderAddress != null){
            	// Sender details are stored under the application's own property keys rather than
            	// standard JavaMail ones.
            	props.put(MAIL_SENDER_ADDRESS_PROPERTY_KEY, senderAddress);
            }
            if (senderName != null) {
                props.put(MAIL_SENDER_NAME_PROPERTY_KEY, senderName);
            }

            Session session = Session.getInstance(props, authenticator);
            if(session != null) {
                session.setDebug(false);
                return session;
            }
            LOG.warn("Unable to send mail, because of invalid session object.");
        } else {
            LOG.warn("Unable to send mail, because mail host not specified.");
        }
        return null;
	}

    /**
     * Encodes a Mail String
     */
    private static String encodeMailString(String text) {
        // Null passes through unchanged; if the charset is unsupported, the original text is
        // returned after logging.
        if (text != null) {
            try {
                // Pure ASCII text comes back unchanged; other characters, such as umlauts, become
                // an encoded-word, with the encoding chosen automatically because the third
                // argument is null.
                text = MimeUtility.encodeText(text, "iso-8859-1", null);
            } catch (UnsupportedEncodingException uex) {
                LOG.warn("could not encode mail string",uex);
            }
        }
        return text;
    }

}
