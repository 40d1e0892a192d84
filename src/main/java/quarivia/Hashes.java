package quarivia;

import java.security.MessageDigest;

/**
 * Stable hex digests for ids.
 */
public class Hashes
{
	public static String hash(String text)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e)
		{
			return Integer.toHexString(text.hashCode());
		}
	}
}
