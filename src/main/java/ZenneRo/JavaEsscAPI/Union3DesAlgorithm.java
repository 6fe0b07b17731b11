package ZenneRo.JavaEsscAPI;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede, ECB, PKCS5 padding), as UnionAPI.UnionEncryptOrDecrypt uses it. A 24-byte key is used
 * as it is, a 16-byte one as K1K2K1 and an 8-byte one as K1K1K1.
 */
public class Union3DesAlgorithm
{
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	public static byte[] encryptMode(byte[] key, byte[] data) throws Exception
	{
		return run(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decryptMode(byte[] key, byte[] data) throws Exception
	{
		return run(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] run(int mode, byte[] key, byte[] data) throws Exception
	{
		byte[] fullKey = key;
		if ((key.length == 8) || (key.length == 16))
		{
			fullKey = new byte[24];
			for (int i = 0; i < 24; i++)
			{
				fullKey[i] = key[i % key.length];
			}
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(fullKey, "DESede"));
		return cipher.doFinal(data);
	}
}
