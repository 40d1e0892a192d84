package quarivia;

import java.security.MessageDigest;

/**
 * Stable hex digests for ids.
 */
public class Hashes
{
	public static String hash(String text)
	{
		return hex("SHA-256", text);
	}

	/** The text's digest by the algorithm, in lower-case hex ("" when the algorithm is missing). */
	public static String hex(String algorithm, String text)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
