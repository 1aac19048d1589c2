package jp.selvedex.mbg.appradio.contacts;

import android.os.Environment;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through the account's SMTP server (Gmail: smtp.gmail.com, port 587, STARTTLS when
 * the server offers it) with SMTP AUTH. The system properties mail.smtp.host and mail.smtp.port
 * point it elsewhere, e.g. at a local test server. Called on worker threads only.
 */
public class MailSender {
	private final String mUser;
	private final String mPassword;
	private final Session mSession;

	/** user is the whole address, e.g. name@gmail.com. */
	public MailSender(String user, String password) {
		mUser = user;
		mPassword = password;
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.starttls.enable", "true");
		mSession = Session.getInstance(props);
	}

	/** Logs in to the server and out again; throws when the server refuses the account. */
	public void chechMail(String email, String password) throws Exception {
		Transport transport = mSession.getTransport("smtp");
		transport.connect(email, password);
		transport.close();
	}

	/**
	 * Sends body as HTML to one recipient. The current-location vCard that ContactsInfoActivity
	 * writes for the package goes along as an attachment when the file is there.
	 */
	public void sendMail(String subject, String body, String sender, String recipients, String packageName) throws Exception {
		MimeMessage message = new MimeMessage(mSession);
		message.setFrom(new InternetAddress(sender));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject, "UTF-8");

		Multipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setContent(body, "text/html; charset=UTF-8");
		content.addBodyPart(text);
		// Same place as ContactsInfoActivity.createVCFFile.
		File vcf = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? new File("/sdcard/current_location.vcf")
				: new File("/data/data/" + packageName + "/current_location.vcf");
		if (vcf.exists()) {
			MimeBodyPart card = new MimeBodyPart();
			card.attachFile(vcf, "text/x-vcard", null);
			content.addBodyPart(card);
		}
		message.setContent(content);
		Transport.send(message, mUser, mPassword);
	}
}
