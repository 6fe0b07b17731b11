package ZenneRo.JavaEsscAPI;

/**
 * Conversions between raw bytes and hex text, two chars a byte.
 */
public class unionStr
{
	private static final String HEX = "0123456789ABCDEF";

	/* bytes to upper-case hex text */
	public String bcdhex_to_aschex(byte[] data)
	{
		StringBuilder result = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			result.append(HEX.charAt((data[i] >> 4) & 0x0F));
			result.append(HEX.charAt(data[i] & 0x0F));
		}
		return result.toString();
	}

	/* hex text in either case back to bytes */
	public byte[] aschex_to_bcdhex(String data) throws Exception
	{
		if (data.length() % 2 != 0)
		{
			throw new Exception("in aschex_to_bcdhex:: odd length " + data.length());
		}
		byte[] result = new byte[data.length() / 2];
		for (int i = 0; i < result.length; i++)
		{
			int high = Character.digit(data.charAt(2 * i), 16);
			int low = Character.digit(data.charAt(2 * i + 1), 16);
			if ((high < 0) || (low < 0))
			{
				throw new Exception("in aschex_to_bcdhex:: not hex at " + (2 * i));
			}
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}
}
