/*
 * Checks the MAC, CVV, PIN block, PVV and PIN offset services against the stub server. Keys named
 * zpk1, zpk2, pvk, cvk, mak and zmk are made once before the tests. Most checks pair a generate
 * call with its verify call, then alter one input and expect an exception.
 */
package ZenneRo.JavaEsscAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PinMacServicesTest extends StubServerBase
{
	private static final String ACC = "6225880112345678";
	private static final String ACC2 = "6225880187654321";

	@BeforeClass
	public static void makeKeys() throws Exception
	{
		for (String name : new String[] {"zpk1", "zpk2", "pvk", "cvk", "mak", "zmk"})
		{
			api.UnionGenerateKeyMerely(name);
		}
	}

	/* the same digit string with its last digit moved on by one */
	private static String offByOne(String digits)
	{
		// Wraps the last digit: 128 becomes 129 and 129 becomes 120, since ('9' - '0' + 1) % 10 is
		// 0.
		int last = digits.length() - 1;
		return digits.substring(0, last) + (digits.charAt(last) - '0' + 1) % 10;
	}

	@Test
	public void macsVerifyUntilTheDataChanges() throws Exception
	{
		String data = "transfer 100.00 to 6225880112345678";
		String mac = api.UnionGenerateMac("mak", data.length(), data);
		assertTrue(mac.matches("[0-9A-F]{16}"));
		assertEquals(0, api.UnionVerifyMac("mak", data.length(), data, mac));
		// Swapping every 1 for 9 changes the MAC data, so the old MAC must no longer verify.
		assertThrows(Exception.class, () -> api.UnionVerifyMac("mak", data.length(), data.replace('1', '9'), mac));
		String chinese = "\u8f6c\u8d26100\u5143";
		String chineseMac = api.UnionGenerateMac("mak", chinese.length(), chinese);
		assertNotEquals(api.UnionGenerateMac("mak", chinese.length(), chinese.replace('1', '9')), chineseMac);
		assertEquals(0, api.UnionVerifyMac("mak", chinese.length(), chinese, chineseMac));

		String cpMac = api.UnionGenerateChinaPayMac("mak", data.length(), data);
		assertEquals(0, api.UnionVerifyChinaPayMac("mak", data.length(), data, cpMac));
		assertThrows(Exception.class, () -> api.UnionVerifyChinaPayMac("mak", 4, "data", cpMac));

		String[] byZmk = api.UnionGenerateKeyByZMK("zmk", 1);
		api.UnionStoreKeyBySpecZmk("mak.fromZmk", "zmk", byZmk[0], byZmk[1]);
		// A key made under zmk and stored as mak.fromZmk gives the same MAC as the call that takes
		// the ZMK-wrapped value directly, so both paths reach the one key.
		assertEquals(api.UnionGenerateMac("mak.fromZmk", data.length(), data),
			api.UnionGenerateChinaPayMacUsingKeyByZmk("zmk", byZmk[0], data.length(), data));
	}

	@Test
	public void cvvVerifiesAndOneDigitOffDoesNot() throws Exception
	{
		String cvv = api.UnionGenerateCVV("cvk", "2812", "101", ACC);
		assertTrue(cvv.matches("[0-9]{3}"));
		assertEquals(0, api.UnionVerifyCVV("cvk", "2812", "101", ACC, cvv));
		assertThrows(Exception.class, () -> api.UnionVerifyCVV("cvk", "2812", "101", ACC, offByOne(cvv)));
	}

	@Test
	public void pinMovesBetweenKeysAccountsAndTheLmk() throws Exception
	{
		String underZpk1 = api.UnionEncryptPin("zpk1", "123456", ACC);
		String underZpk2 = api.UnionTranslatePin("zpk1", "zpk2", underZpk1, ACC);
		// Translating from zpk1 to zpk2 must give exactly the block that encrypting the PIN under
		// zpk2 gives, which holds only while equal PIN, account and key give equal blocks.
		assertEquals(api.UnionEncryptPin("zpk2", "123456", ACC), underZpk2);

		String underLmk = api.UnionDerivePinByLmkFromPinByZpk("zpk2", underZpk2, ACC);
		assertEquals(api.UnionEncryptPinByLmk(6, "123456", ACC), underLmk);
		assertEquals(0, api.UnionVerifyPinByLmkAndPinByZpk("zpk1", underZpk1, ACC, underLmk));
		String other = api.UnionEncryptPinByLmk(6, "654321", ACC);
		assertThrows(Exception.class, () -> api.UnionVerifyPinByLmkAndPinByZpk("zpk1", underZpk1, ACC, other));

		String forAcc2 = api.UnionEncryptPin("zpk2", "123456", ACC2);
		assertEquals(forAcc2, api.UnionTranslatePinWith2AccNo("zpk1", "zpk2", underZpk1, ACC, ACC2));
		// Both two-account calls move the PIN from ACC to ACC2, so each must match a fresh block
		// for ACC2 under zpk2.
		assertEquals(forAcc2, api.UnionTranslatePinWith2AccNo2Arith("zpk1", "zpk2", underZpk1, ACC, ACC2, "01", "01"));

		String randomPin = api.UnionGeneratePinRandomly(6, ACC);
		assertTrue(randomPin.matches("[0-9A-F]{16}"));
	}

	@Test
	public void pvvAndPinOffsetVerifyAndOneDigitOffDoesNot() throws Exception
	{
		String pinBlock = api.UnionEncryptPin("zpk1", "2468", ACC);
		String pvv = api.UnionDerivePVVFromPinByZpk("zpk1", "pvk", pinBlock, ACC);
		assertTrue(pvv.matches("[0-9]{4}"));
		assertEquals(0, api.UnionVerifyPVVAndPinByZpk("zpk1", "pvk", pinBlock, ACC, pvv));
		assertThrows(Exception.class, () -> api.UnionVerifyPVVAndPinByZpk("zpk1", "pvk", pinBlock, ACC, offByOne(pvv)));

		String offset = api.UnionDerivePinOffsetFromPinByZpk("zpk1", "pvk", pinBlock, ACC);
		assertTrue(offset.matches("[0-9]{4}"));
		assertEquals(0, api.UnionVerifyPinOffsetAndPinByZpk("zpk1", "pvk", pinBlock, ACC, offset));
		assertThrows(Exception.class, () -> api.UnionVerifyPinOffsetAndPinByZpk("zpk1", "pvk", pinBlock, ACC, offByOne(offset)));
		assertEquals(offset, api.UnionDerivePinOffsetFromPinByIBM("zpk1", "pvk", pinBlock, ACC));
	}

	@Test
	public void badPinBlocksAndFormatsAreRefused() throws Exception
	{
		UnionAPI offline = new UnionAPI("127.0.0.1", 1, 1, "tests");
		// Checking the message, not just the exception, tells a refusal of the 15-char block apart
		// from a failure to reach port 1.
		assertTrue(assertThrows(Exception.class, () -> offline.UnionTranslatePin("zpk1", "zpk2", "0123456789ABCDE", ACC))
			.getMessage().contains("parameter error"));

		String pinBlock = api.UnionEncryptPin("zpk1", "1234", ACC);
		// A block made under zpk1 and read under zpk2 does not decode to a valid PIN, so the stub
		// refuses it.
		assertThrows(Exception.class, () -> api.UnionTranslatePin("zpk2", "zpk1", pinBlock, ACC));
		// Format 03 for the second block is refused; the stub accepts only 01 for both blocks.
		assertThrows(Exception.class, () -> api.UnionTranslatePinWith2AccNo2Arith("zpk1", "zpk2", pinBlock, ACC, ACC2, "01", "03"));
	}
}
