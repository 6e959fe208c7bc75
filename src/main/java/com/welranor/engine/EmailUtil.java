package com.welranor.engine;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.util.Properties;

/**
 * Sends a problem report by SMTP on its own thread: the user's description, with the two logs of
 * the given directory attached when they can be read. The SMTP server is a setting, the system
 * properties welranor.smtp.host and welranor.smtp.port.
 */
class EmailUtil extends Thread {
	private static final String[] LOG_NAMES = {"welranor_log.txt", "QDebugPrintf.txt"};

	private final String directory;
	private final String description;

	EmailUtil(String directory, String description) {
		this.directory = directory;
		this.description = description;
	}

	@Override
	public void run() {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", System.getProperty("welranor.smtp.host", "localhost"));
		properties.put("mail.smtp.port", System.getProperty("welranor.smtp.port", "25"));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			String userAddress = WelraNorLibrary.QWelraNorGetUserEmailAddress();
			// before a login the engine knows no user address: the session's default sender is used
			if (userAddress.isEmpty()) {
				message.setFrom();
			} else {
				message.setFrom(new InternetAddress(userAddress));
			}
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(WelraNorLibrary.QWelraNorGetSupportEmailAddress()));
			message.setSubject("WelraNor Android Problem");
			Multipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(description);
			content.addBodyPart(text);
			for (String logName : LOG_NAMES) {
				File log = new File(directory, logName);
				if (log.canRead()) {
					MimeBodyPart attachment = new MimeBodyPart();
					attachment.attachFile(log);
					content.addBodyPart(attachment);
				}
			}
			message.setContent(content);
			Transport.send(message);
			WelraNorLibrary.QWelraNorWriteLog(4, "EmailUtil report sent");
		} catch (Exception e) {
			WelraNorUtilities.printExceptionToLog(e);
		}
	}
}
