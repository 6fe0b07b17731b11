/*
 * Checks the working-key and public-key services by playing the caller with its own clear keys.
 * The class first has the server make an RSA pair at index 09 and loads its public half. Tests
 * then send a ZMK or ZPK encrypted under that key, or keys encrypted under a working key made for
 * a phone number, and compare the answers with blocks and check values computed locally with the
 * JDK.
 */
package ZenneRo.JavaEsscAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/* plays the caller's side: its own keys, sent by the stand-in's public key or under its working key */
public class WorkingKeyServicesTest extends StubServerBase
{
	private static final String PHONE = "13800138000";
	private static final String PIN = "4321";
	private static final unionStr HEX = new unionStr();
	/**
	 * Set once by makePublicKey; byPk needs it.
	 */
	private static PublicKey publicKey;

	@BeforeClass
	public static void makePublicKey() throws Exception
	{
		byte[] x509 = HEX.aschex_to_bcdhex(api.UnionGeneRsaPK("bank", "09", 1024));
		publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
	}

	private static byte[] key(String hex) throws Exception
	{
		return HEX.aschex_to_bcdhex(hex);
	}

	private static String byPk(byte[] data) throws Exception
	{
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		return HEX.bcdhex_to_aschex(rsa.doFinal(data));
	}

	/* 3DES-ECB with no padding, a 16-byte key used as K1K2K1 */
	private static byte[] des3(int mode, byte[] key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		// copyOf fills bytes 16 to 23 with zeros and the arraycopy then puts K1 there, giving
		// K1K2K1.
		byte[] full = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, full, 16, 8);
		cipher.init(mode, new SecretKeySpec(full, "DESede"));
		return cipher.doFinal(data);
	}

	private static String checkValue(byte[] key) throws Exception
	{
		return HEX.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, key, new byte[8]));
	}

	/* ISO format 0 block of PIN with the phone number */
	private static String pinBlock(byte[] zpk) throws Exception
	{
		// Trace: 04 is the PIN length, then 4321 and ten F's, 16 hex chars; the account field is
		// 0000 plus the 12 digits left of the phone's last digit, 1380013800 padded to
		// 001380013800.
		byte[] clear = key("04" + PIN + "FFFFFFFFFF");
		byte[] account = key("0000001380013800");
		for (int i = 0; i < 8; i++)
		{
			clear[i] ^= account[i];
		}
		return HEX.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, zpk, clear));
	}

	@Test
	public void workingKeyDecryptsDataAndReblocksPinsUntilDeleted() throws Exception
	{
		byte[] zmk = key("0123456789ABCDEFFEDCBA9876543210");
		String wkReply = api.UnionGenerateWK(byPk(zmk), "09", 32, PHONE, checkValue(zmk));
		// The reply is the working key's 16-char check value followed by that key under the ZMK,
		// which the test decrypts to get the key in clear.
		byte[] wk = des3(Cipher.DECRYPT_MODE, zmk, key(wkReply.substring(16)));
		assertEquals(wkReply.substring(0, 16), checkValue(wk));

		byte[] zek = key("00112233445566778899AABBCCDDEEFF");
		// 0004 matches the 4 bytes the two chars take in GBK, and the 8 bytes are zero-padded to
		// 16 for the unpadded cipher.
		byte[] text = Arrays.copyOf(("0004\u4e2d\u6587").getBytes("GBK"), 16);
		String data = HEX.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, zek, text));
		String zekByWk = HEX.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, wk, zek));
		assertEquals("\u4e2d\u6587", api.UnionDecryptDataByWK(data, PHONE, zekByWk, checkValue(zek)));
		// The ZMK's check value does not match the ZEK, so the call must fail.
		assertThrows(Exception.class, () -> api.UnionDecryptDataByWK(data, PHONE, zekByWk, checkValue(zmk)));

		byte[] zpk = key("1032547698BADCFEEFCDAB8967452301");
		String zpkByWk = HEX.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, wk, zpk));
		assertEquals(api.UnionEncryptPin("local.zpk", PIN, PHONE),
			api.UnionChangeNumPinByZpkToPinByLocalZpkUseWK(pinBlock(zpk), zpkByWk, 32, PHONE, checkValue(zpk)));

		assertEquals(0, api.UnionDelWKByPhoneNo(PHONE));
		// Once deleted, the phone's working key is gone, so decryption and a second delete both
		// fail.
		assertThrows(Exception.class, () -> api.UnionDecryptDataByWK(data, PHONE, zekByWk, checkValue(zek)));
		assertThrows(Exception.class, () -> api.UnionDelWKByPhoneNo(PHONE));
	}

	@Test
	public void keysAndPinsByPublicKeyReachLocalKeys() throws Exception
	{
		byte[] zpk = key("FEDCBA98765432100123456789ABCDEF");
		String local = api.UnionEncryptPin("local.zpk", PIN, PHONE);
		assertEquals(local, api.UnionChangeNumPinByZpkToPinByLocalZpkUsePK(pinBlock(zpk), "09", byPk(zpk), 32, checkValue(zpk), PHONE));
		assertThrows(Exception.class, () -> api.UnionChangeNumPinByZpkToPinByLocalZpkUsePK(pinBlock(zpk), "09", byPk(zpk), 32, "0000000000000000", PHONE));
		assertEquals(local, api.UnionChangeCharPinByPkToPinBlockByLocalZpk(PHONE, "09", byPk(PIN.getBytes())));

		api.UnionGenerateKeyMerely("dek2");
		byte[] zek1 = key("89ABCDEF0123456776543210FEDCBA98");
		// The 8 bytes are exactly one block, so no padding is needed.
		String data = HEX.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, zek1, "8 bytes!".getBytes()));
		String underDek2 = api.UnionTransEncDataByZekName(byPk(zek1), checkValue(zek1), data, "09", "dek2");
		assertEquals(HEX.bcdhex_to_aschex("8 bytes!".getBytes()), api.UnionDecryptData("dek2", underDek2.length(), underDek2, "0000000000000000", "01"));
	}
}
