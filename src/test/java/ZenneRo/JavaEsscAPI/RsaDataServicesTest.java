/*
 * Checks signatures, RSA public keys and 3DES data encryption against the stub server. A signature
 * must verify only for the data, key name and hash mode it was made with, and an exported public
 * key must load in the JDK.
 */
package ZenneRo.JavaEsscAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

public class RsaDataServicesTest extends StubServerBase
{
	private static final String DATA = "\u4ed8\u6b3e 250.00 to account 6225880112345678";
	/**
	 * Replacing every 2 with 3 alters both the amount and the account, giving data that differs
	 * from DATA.
	 */
	private static final String CHANGED = DATA.replace('2', '3');

	@Test
	public void hexSignaturesVerifyOnlyForTheirDataAndKey() throws Exception
	{
		String sign = api.UnionGenerateSignature("signer", "1", DATA.length(), DATA);
		// 256 hex chars are 128 bytes, the size of a signature by a 1024-bit key.
		assertTrue(sign.matches("[0-9A-F]{256}"));
		assertEquals(0, api.UnionVerifySignature("signer", "1", DATA.length(), DATA, sign, sign.length()));
		assertThrows(Exception.class, () -> api.UnionVerifySignature("signer", "1", CHANGED.length(), CHANGED, sign, sign.length()));
		assertThrows(Exception.class, () -> api.UnionVerifySignature("other", "1", DATA.length(), DATA, sign, sign.length()));
	}

	@Test
	public void rawSignaturesVerifyOnlyForTheirDataAndAlgorithm() throws Exception
	{
		String sign = api.UnionNewGenerateSignature("signer", "1", "02", DATA.length(), DATA);
		assertTrue(sign.matches("[0-9A-F]{256}"));
		assertEquals(0, api.UnionNewVerifySignature("signer", "1", "02", DATA.length(), DATA, sign, sign.length()));
		assertThrows(Exception.class, () -> api.UnionNewVerifySignature("signer", "1", "02", CHANGED.length(), CHANGED, sign, sign.length()));
		assertThrows(Exception.class, () -> api.UnionNewVerifySignature("signer", "1", "01", DATA.length(), DATA, sign, sign.length()));
		assertThrows(Exception.class, () -> api.UnionNewGenerateSignature("signer", "1", "09", DATA.length(), DATA));
	}

	@Test
	public void publicKeyLoadsInTheJdkAndChecksASignature() throws Exception
	{
		String x509 = api.UnionGeneRsaPK("bank", "07", 1024);
		assertEquals(x509, api.UnionGetPKValue("bank", "07"));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(new unionStr().aschex_to_bcdhex(x509)));

		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(key);
		verifier.update(DATA.getBytes());
		assertTrue(verifier.verify(new unionStr().aschex_to_bcdhex(api.UnionGenerateSignature("07", "1", DATA.length(), DATA))));

		String der = api.UnionGetPKValue("07");
		// 30 81 89 opens a DER SEQUENCE of 137 bytes and 02 81 81 00 an INTEGER of 129 bytes led
		// by a zero byte, a 128-byte modulus with its top bit set; those 132 bytes plus the 5 of
		// 02 03 01 00 01 make 137.
		assertTrue(der.startsWith("30818902818100"));
		// An X.509 public key ends with the PKCS#1 key inside its BIT STRING, so the DER form must
		// be its suffix.
		assertTrue(x509.endsWith(der));
	}

	@Test
	public void dataEncryptsAndDecryptsWithItsZeroPadding() throws Exception
	{
		api.UnionGenerateKeyMerely("dek");
		String plain = "hello, ESSC";
		String cipher = api.UnionEncryptData("dek", plain.length(), plain, "1122334455667788", "01");
		assertTrue(cipher.matches("[0-9A-F]{32}"));
		String back = api.UnionDecryptData("dek", cipher.length(), cipher, "1122334455667788", "01");
		// The text's 11 bytes are zero-padded to 16, so five zero bytes, ten hex zeros, come back
		// after the plain text's hex.
		assertEquals(new unionStr().bcdhex_to_aschex(plain.getBytes()) + "0000000000", back);
	}
}
