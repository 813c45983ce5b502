package com.talrero.is.util;

public class SMTPConnectionUtil {

	/**
	 * Tests an SMTP account by connecting to its mail host and port (logging in when a user is
	 * given) and closing the connection again.
	 */
	public static boolean testSMTPAccount(IDataMap accountDetails) {
		
		java.util.Properties p = new java.util.Properties();
		String user = accountDetails.getAsString("user");
		p.put("mail.smtp.auth", String.valueOf(user != null && user.length() > 0));
		try {
			javax.mail.Transport t = javax.mail.Session.getInstance(p).getTransport("smtp");
			t.connect(accountDetails.getAsString("mailhost"),
					Integer.parseInt(accountDetails.getAsString("mailhostPort").trim()), user, accountDetails.getAsString("password"));
			t.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void storePassword(IDataMap accountProperties) {
		
	}
	
}
