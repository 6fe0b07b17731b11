/*
 * Checks UnionAPI's package codec and its 3DES helper with no server. A package is a three-digit
 * field count, then for each field a three-digit tag, a four-digit length and the value; binary
 * values go in as raw bytes and are read back as hex.
 */
package ZenneRo.JavaEsscAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnionAPICodecTest
{
	private final UnionAPI api = new UnionAPI();

	@Test
	public void fieldsAreEncodedAndReadBackByTag() throws Exception
	{
		String pkg = api.printCStyle(3, 2) + api.UnionPutFldIntoStr(5, "abc", 3) + api.UnionPutFldIntoStr(7, "xy", 2);
		// 002 counts two fields; 005 0003 abc and 007 0002 xy are tag, length and value.
		assertEquals("0020050003abc0070002xy", pkg);
		assertEquals("abc", api.UnionReadSpecFldFromStr(pkg, pkg.length(), 5));
		assertEquals("xy", api.UnionReadSpecFldFromStr(pkg, pkg.length(), 7));
		// Reading 4 chars from offset 6 picks the length 0003 of the first field.
		assertEquals(3, api.getLenOfFld(pkg, 6, 4));
	}

	@Test
	public void badFieldsAndPackagesAreRejected() throws Exception
	{
		assertThrows(Exception.class, () -> api.UnionPutFldIntoStr(5, "", 0));
		assertThrows(Exception.class, () -> api.UnionPutFldIntoStr(1000, "abc", 3));
		String pkg = "0010050003abc";
		assertTrue(assertThrows(Exception.class, () -> api.UnionReadSpecFldFromStr(pkg, pkg.length(), 7))
			.getMessage().contains("does not exists"));
		assertTrue(assertThrows(Exception.class, () -> api.UnionReadSpecFldFromStr("0000050003abc", 13, 5))
			.getMessage().contains("lenOfFld error"));
		assertTrue(assertThrows(Exception.class, () -> api.UnionReadSpecFldFromStr("0030050003abc", 13, 7))
			.getMessage().contains("not exists"));
	}

	@Test
	public void binaryFieldsAreWrittenAsBytesAndReadAsHex() throws Exception
	{
		byte[] value = {(byte) 0x00, (byte) 0x9F, (byte) 0xFF};
		byte[] pkg = api.bytePlusByte("001".getBytes(), api.UnionBitPutFldIntoStr(9, value, value.length));
		assertArrayEquals(api.bytePlusByte("0010090003".getBytes(), value), pkg);
		String text = new String(pkg, "ISO-8859-1");
		// Bytes 00 9F FF travel as raw bytes and are read back as the hex text 009FFF.
		assertEquals("009FFF", api.UnionBitReadSpecFldFromStr(text, pkg.length, 9));
	}

	@Test
	public void encryptOrDecryptRoundTripsUnderA3DesKey() throws Exception
	{
		String key = "0123456789ABCDEFFEDCBA98765432100011223344556677";
		String cipher = api.UnionEncryptOrDecrypt(key, "hello ESSC", 1);
		assertTrue(cipher.matches("[0-9A-F]{32}"));
		assertEquals("hello ESSC", api.UnionEncryptOrDecrypt(key, cipher, 2));
		String k1k2 = key.substring(0, 32);
		// A 16-byte key K1K2 must encrypt as the 24-byte K1K2K1 does, since Union3DesAlgorithm
		// expands it that way.
		assertEquals(api.UnionEncryptOrDecrypt(k1k2 + key.substring(0, 16), "hello ESSC", 1), api.UnionEncryptOrDecrypt(k1k2, "hello ESSC", 1));
		// Mode 3 is neither encrypt nor decrypt and yields null.
		assertNull(api.UnionEncryptOrDecrypt(key, cipher, 3));
	}
}
