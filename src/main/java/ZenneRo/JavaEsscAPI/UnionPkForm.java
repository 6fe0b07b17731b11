package ZenneRo.JavaEsscAPI;

import java.io.ByteArrayOutputStream;

/**
 * Builds the DER encoding of an RSA public key (PKCS#1 RSAPublicKey: a SEQUENCE of the modulus and
 * the public exponent as INTEGERs) from their hex text.
 */
public class UnionPkForm
{
	/* returns the DER public key as upper-case hex text */
	public String UnionFormDerPKWithAscHex(String modulusHex, String exponentHex) throws Exception
	{
		unionStr us = new unionStr();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] modulus = derElement(0x02, positive(us.aschex_to_bcdhex(modulusHex)));
		byte[] exponent = derElement(0x02, positive(us.aschex_to_bcdhex(exponentHex)));
		body.write(modulus, 0, modulus.length);
		body.write(exponent, 0, exponent.length);
		return us.bcdhex_to_aschex(derElement(0x30, body.toByteArray()));
	}

	/* an INTEGER whose top bit is set gets a leading zero byte so that it stays positive */
	private byte[] positive(byte[] value)
	{
		if ((value.length == 0) || ((value[0] & 0x80) == 0))
		{
			return value;
		}
		byte[] result = new byte[value.length + 1];
		System.arraycopy(value, 0, result, 1, value.length);
		return result;
	}

	/* tag, length in short form below 128 and in long form from there on, then the content */
	private byte[] derElement(int tag, byte[] content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.length;
		if (len < 0x80)
		{
			out.write(len);
		}
		else
		{
			int lenBytes = 0;
			for (int rest = len; rest > 0; rest >>= 8)
			{
				lenBytes++;
			}
			out.write(0x80 | lenBytes);
			for (int i = lenBytes - 1; i >= 0; i--)
			{
				out.write((len >> (8 * i)) & 0xFF);
			}
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}
}
