/*
 * Holds the numeric tags that name the fields of a service package, one public int per field,
 * numbered 1 to 42 with no repeats. The fields are non-final instance members, so callers such as
 * the stub server read them through an object made with new esscFldTagDef().
 */
package ZenneRo.JavaEsscAPI;

/**
 * Tags of the package fields that UnionAPI writes and reads: each a distinct 3-digit value.
 */
public class esscFldTagDef
{
	/**
	 * A tag goes into a package as three digits, so this 1 is written 001; UnionAPICodecTest shows
	 * tag 5 written as 005 ahead of a four-digit length.
	 */
	public int conEsscFldKeyName = 1;
	public int conEsscFldKeyValue = 2;
	public int conEsscFldKeyCheckValue = 3;
	public int conEsscFldZMKName = 4;
	public int conEsscFldKeyLenFlag = 5;
	public int conEsscFldAccNo = 6;
	public int conEsscFldAccNo1 = 7;
	public int conEsscFldAccNo2 = 8;
	public int conEsscFldCardPeriod = 9;
	public int conEsscFldServiceID = 10;
	public int conEsscFldVisaCVV = 11;
	public int conEsscFldVisaPVV = 12;
	public int conEsscFldMac = 13;
	public int conEsscFldMacData = 14;
	public int conEsscFldFirstWKName = 15;
	public int conEsscFldSecondWKName = 16;
	public int conEsscFldPVKName = 17;
	public int conEsscFldEncryptedPinByZPK = 18;
	public int conEsscFldEncryptedPinByZPK1 = 19;
	public int conEsscFldEncryptedPinByZPK2 = 20;
	public int conEsscFldEncryptedPinByLMK0203 = 21;
	public int conEsscFldPlainPin = 22;
	public int conEsscFldForPinLength = 23;
	public int conEsscFldIBMPinOffset = 24;
	public int conEsscFldPinOffset = 25;
	public int conEsscFldAlgorithm01Mode = 26;
	public int conEsscFldAlgorithm02Mode = 27;
	public int conEsscFldAlgorithmMode = 28;
	public int conEsscFldIDOfApp = 29;
	public int conEsscFldSignData = 30;
	public int conEsscFldSignDataPadFlag = 31;
	public int conEsscFldSign = 32;
	public int conEsscFldPlainData = 33;
	public int conEsscFldCiperData = 34;
	public int conEsscFldIV = 35;
	public int conEsscFldKeyIndex = 36;
	public int conEsscFldLengthOfKey = 37;
	public int conEsscFldZekByPK = 38;
	public int conEsscFldZakByZmk = 39;
	public int conEsscFldPinByRsaPK = 40;
	public int conEsscFldDirectHsmCmdReq = 41;
	public int conEsscFldDirectHsmCmdRes = 42;
}
