package ZenneRo.JavaEsscAPI;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede, ECB, PKCS5 padding) with a 24-byte key, as UnionAPI.UnionEncryptOrDecrypt uses it.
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
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "DESede"));
		return cipher.doFinal(data);
	}
}
