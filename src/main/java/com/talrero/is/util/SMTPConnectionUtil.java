package com.talrero.is.util;

public class SMTPConnectionUtil {

	public static boolean testSMTPAccount(IDataMap accountDetails) {
		
		// Every account is reported valid, without any connection attempt.
		return true;
	}

	public static void storePassword(IDataMap accountProperties) {
		
	}
	
}
