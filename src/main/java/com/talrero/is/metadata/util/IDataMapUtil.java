package com.talrero.is.metadata.util;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.SecurityUtil;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Some simple utility methods in processing IDataMaps
 *
 */
public class IDataMapUtil 
{
	/**
	 * Creates a string encoded digest value from an IDataMap value
	 * @param dm the IDataMap instance
	 * @return a string encoded digest
	 */
	public static String toDigest(IDataMap dm)
	{
		ChecksumDataFilter cf = new ChecksumDataFilter();
		
		IDataMap filtered = cf.filter(dm);
		
		// The digest depends on the exact binary legacy encoding, so changing the coder changes
		// every stored checksum.
		byte[] newBytes = toBytes(filtered);
		
		return toDigest(newBytes);
	}

	/**
	 * Creates an array of bytes from an IDataMap value
	 * @param dm the IDataMap instance
	 * @return array of bytes from input parameter
	 */
	public static byte[] toBytes(IDataMap dm)
	{
		// A null map encodes to zero bytes, so it still gets a real digest instead of null.
		if (dm == null) 
			return (new byte[0]);
		IDataBinCoder idbc = new IDataBinCoder();
		IData data = dm.getIData();
		try 
		{
			return idbc.encodeLegacyToBytes(data);
		} 
		catch (IOException ioe) 
		{
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * transform the encoded bytes to the digest in string form
	 *  
	 * @param bytes an array of bytes from encoded IData
	 * @return string of the result of a message digest update
	 */
	public static String toDigest(byte[] bytes)
	{
		// check for null hash
		if (bytes == null)
			return null;
		
		// Any failure, including an unknown algorithm name, returns null rather than throwing.
		try 
		{
			// use the configured replacement algorithm for SHA1
			MessageDigest md = MessageDigest.getInstance(SecurityUtil.getReplacementForSha1());
			
			md.update(bytes);
	
			// the digest as a positive number
			BigInteger num = new BigInteger(1, md.digest());
			
			// as a string
			String str = num.toString(16);
			
			// BigInteger drops leading zeros, so the hex is padded back to 64 digits for the
			// replacement algorithm or 40 for SHA-1.
			StringBuffer sb = new StringBuffer(str);
			
			// pad with zeroes to normalize the hash
			while(
				sb.length() < 
				(SecurityUtil.isReplaceSHA1() ? 64 : 40)
			) 
				sb.insert(0,'0');
			
			return sb.toString();
		} 
		catch (Exception ex) 
		{
			return null;
		}
	}
}
