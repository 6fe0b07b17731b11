/*
 * Builds text request packages, sends them through CommWithEsscSvr and extracts single fields from
 * the replies. A package keeps one char per byte: a 3-digit field count, then per field a 3-digit
 * esscFldTagDef tag, a 4-digit length and the value, as UnionPutFldIntoStr writes and
 * UnionReadSpecFldFromStr walks. Operations check their arguments and append fields in a fixed
 * order while an offset starting at 3 grows by each field's length. They then send package, offset
 * and a request code through a new CommWithEsscSvr built from the four public fields. Most then
 * read tags from returnPackage within the returned length; int operations return 0 or throw.
 */
package ZenneRo.JavaEsscAPI;

public class UnionAPI {
	/**
	 * Like the three fields below, it is passed unchanged into every CommWithEsscSvr an operation
	 * builds and is read at that moment, so a change made between calls applies from the next call
	 * on.
	 */
	public String  esscIp;
	public int esscPort;
	/**
	 * Passed unchanged to each CommWithEsscSvr; this class neither reads nor checks it, so its
	 * unit and its zero default mean whatever that class makes of them.
	 */
	public int timeOut;
	/**
	 * Fourth CommWithEsscSvr constructor argument in every operation; no other code here reads it.
	 */
	public String gunionIDOfEsscAPI;

	/**
	 * Sets empty or zero values. Operations copy the fields as they stand, so an object built this
	 * way sends with an empty host and port 0 unless the fields are assigned first.
	 */
	public UnionAPI(){
		this.esscIp= "";
		this.esscPort = 0;
		this.timeOut = 0;
		this.gunionIDOfEsscAPI = "";
	}
	/**
	 * Stores the four settings without any checks; nothing here validates the port range or the
	 * timeout.
	 */
	public UnionAPI(String ip,int port,int timeOut,String gunionIDOfEsscAPI){
		this.esscIp = ip;
		this.esscPort = port;
		this.timeOut = timeOut;
		this.gunionIDOfEsscAPI = gunionIDOfEsscAPI; 
	}

	/* a field is encoded as a 3-digit tag, a 4-digit length and the value */
	public String UnionPutFldIntoStr(int fldTag,String value,int lenOfValue)throws Exception   {

		// Returns the 7-char header and the value as one string of at least 8 chars, or throws.
		// The header length comes from lenOfValue, not from value, so callers that pass a separate
		// length (MAC, signature, plain and cipher data) keep the two in step themselves; nothing
		// here compares them. A null value throws NullPointerException at value.length().
		if (( lenOfValue < 0 ) || (value.length() == 0))
			{
				throw new Exception("in UnionPutFldIntoStr:: parameter error!\n");
			}

		// The value goes out as its default-charset bytes, one char a byte like the reply package,
		// and the header counts those bytes: lenOfValue plus one for each extra byte of a char.
		byte[] valueBytes = value.getBytes();
		// Example with UTF-8 as the default charset: value "aé" with lenOfValue 2 encodes to 3
		// bytes, so lenOfValue becomes 2 + 3 - 2 = 3 and the header announces the 3 bytes that
		// follow.
		lenOfValue += valueBytes.length - value.length();

		// The range checks run after the adjustment, so a multi-byte value cannot push the length
		// past 4 digits. printCStyle pads but never truncates, so tag 1000 or length 10000 would
		// widen the header and misalign every later field.
		if (( fldTag < 0 ) || ( fldTag > 999 ) || (lenOfValue > 9999))
			{
				throw new Exception("in UnionPutFldIntoStr:: int parameter error!\n");
			}
			// Example: tag 11, value "abc", lenOfValue 3 gives "011" + "0003" + "abc" =
			// "0110003abc". Decoding as ISO-8859-1 maps each byte to exactly one char, which is
			// why callers can add String.length() to a byte offset.
			String tmpBuf = printCStyle(3,fldTag)+printCStyle(4,lenOfValue)+new String(valueBytes,"ISO-8859-1");
			return tmpBuf;
		}

	/**
	 * Binary counterpart of UnionPutFldIntoStr: returns the tag and length as digit bytes,
	 * followed by value untouched. lenOfValue is written as passed, with no charset adjustment;
	 * the one caller here passes value.length, so header and body agree. An empty array, a
	 * negative length, a tag outside 0 to 999 or a length over 9999 throws.
	 */
	public byte[] UnionBitPutFldIntoStr(int fldTag,byte[] value,int lenOfValue) throws Exception{
		
		if ((lenOfValue < 0) || (value.length == 0))
		{
			throw new Exception("in UnionBitPutFldIntoStr:: parameter error!\n");
		}
		
		if((fldTag < 0) || (fldTag > 999) || (lenOfValue > 9999))
		{
			throw new Exception("in UnionBitPutFldIntoStr:: int parameter error!\n");
		}
			
		// Example: tag 5 and a 2-byte value give the bytes of "005", then "0002", then the two
		// value bytes, 9 bytes in all.
		byte[] tmpBuf = printCStyle(3,fldTag).getBytes();
		tmpBuf = bytePlusByte(tmpBuf,printCStyle(4,lenOfValue).getBytes());
		tmpBuf = bytePlusByte(tmpBuf,value);
		
		return  tmpBuf;
	}
	/**
	 * Returns a new array of res followed by req, leaving both inputs unchanged. Empty inputs are
	 * fine; a null one throws NullPointerException at .length. Example: {1, 2} and {3} give {1, 2,
	 * 3}.
	 */
	public byte[] bytePlusByte(byte[] res,byte[] req)throws Exception{
		byte[] tmpres = new byte[res.length + req.length];
		int i =0;
		int j = 0;
		for(i = 0;i<res.length;i++){
			tmpres[i] = res[i];
		}
		for(j=0;j<req.length;j++){
			// The first loop ends with i equal to res.length, so req's bytes land directly after
			// res.
			tmpres[i+j] = req[j];
		}
		return tmpres;
	}

	/**
	 * Left-pads the decimal form of value with zeros to len chars and never shortens it. Example:
	 * (4, 37) gives "0037", while (3, 1234) stays "1234", which is why the field writers
	 * range-check tag and length first. A negative value keeps its sign inside the padding: (3,
	 * -5) gives "0-5".
	 */
	public String printCStyle(int len,int value){
		String result = String.valueOf(value);
		while(result.length()<len){
			result = "0"+result;
		}
		return result;
	}

	/* the package starts with a 3-digit field count followed by the encoded fields */
	public String UnionReadSpecFldFromStr(String data,int len,int fldTag)throws Exception  {
		// Walks the fields in order and returns the value of the first whose tag equals fldTag; a
		// later duplicate is never seen, and an absent tag throws, so callers never get null.
		// Example: data "0020110003abc0120002xy", len 22, fldTag 12: the count is 2; at offset 3
		// the header reads tag 11, length 3, so offset moves to 10 and then past "abc" to 13; the
		// next header reads tag 12, length 2, and the value at offset 20 is "xy".
		int offset;
		int fldNum;
		int tmpFldTag;
		int fldLen;
		String result;
		int index = 0;

		// len below 3 leaves no room for the count. It also catches a negative length returned by
		// the exchange: operations pass that result straight in, so they throw here rather than
		// parse returnPackage.
		if ((data.length() == 0) || (len < 3))
       	{
			throw new Exception("in UnionReadSpecFldFromStr:: parameter error!\n");
		}
		
		fldNum = getLenOfFld(data,0,3);
		
		// A count of zero or below throws. Count text such as "-01" parses as negative because
		// parseInt accepts a sign, and non-digit text throws NumberFormatException from
		// getLenOfFld.
		if (fldNum <= 0)
		{
			throw new Exception("in UnionReadSpecFldFromStr:: lenOfFld error!\n");
		}
		
		for (offset = 3; index < fldNum; index ++)
		{
			// Only headers are bound-checked against len. A header that would end past len reports
			// the tag as missing, which also stops a walk that an oversized skipped field carried
			// beyond len.
			if ((offset + 7) > len)
			{
				throw new Exception("in UnionReadSpecFldFromStr:: fldTag "+fldTag+" not exists!\n");
			}
			
			tmpFldTag  = getLenOfFld(data,offset,3);
			offset  += 3;
	                
			fldLen  = getLenOfFld(data,offset,4);
			offset  += 4;
			
			if (tmpFldTag == fldTag)
			{
				// fldLen can only be negative if the 4 length chars parse with a sign, such as
				// "-001".
				if (fldLen < 0)
				{
					throw new Exception("in UnionReadSpecFldFromStr:: fldLen < 0");
				}
                                // data holds one char a byte, as the package travels, so offsets
                                // index its ISO-8859-1 bytes; the value's bytes are decoded with the
                                // default charset that UnionPutFldIntoStr encoded them with. A value
                                // reaching past the end of those bytes makes the String constructor
                                // throw IndexOutOfBoundsException; the len check above covers
                                // headers only.
                                byte[] tmpData = data.getBytes("ISO-8859-1");
				result = new String(tmpData,offset,fldLen);
				return result;
			}
			
			// Skips a non-matching field by its declared length; if that length is wrong, every
			// later header is read from the wrong chars.
			offset  += fldLen;
	
		}
		
		throw new Exception("in UnionReadSpecFldFromStr:: fldTag "+fldTag+" does not exists!\n");
		
	}
	/**
	 * Walks the reply exactly as UnionReadSpecFldFromStr does, with the same checks and errors;
	 * only the returned value differs, being built from the matched field's raw bytes. Operations
	 * use it for binary reply fields: signatures, cipher and plain data, public key values and
	 * some PIN fields.
	 */
	public String UnionBitReadSpecFldFromStr(String data,int len,int fldTag)throws Exception{
		int offset;
		int fldNum;
		int tmpFldTag;
		int fldLen;
		String result;
		int index = 0;

		if ((data.length() == 0) || (len < 3))
       	{
			throw new Exception("in UnionBitReadSpecFldFromStr:: parameter error!\n");
		}
		
		fldNum = getLenOfFld(data,0,3);
		
		if (fldNum <= 0)
		{
			throw new Exception("in UnionBitReadSpecFldFromStr:: lenOfFld error!\n");
		}
		
		for (offset = 3; index < fldNum; index ++)
		{
			if ((offset + 7) > len)
			{
				throw new Exception("in UnionBitReadSpecFldFromStr:: fldTag " + fldTag + " not exists!\n");
			}
			
			tmpFldTag  = getLenOfFld(data,offset,3);
			offset  += 3;
			
			fldLen  = getLenOfFld(data,offset,4);
			offset  += 4;
			
			// On a match, the value is cut from data by char index, the same index as the headers'
			// ISO-8859-1 bytes. substring throws StringIndexOutOfBoundsException if offset + fldLen
			// runs past the end of data.
			if (tmpFldTag == fldTag)
			{
				if (fldLen < 0)
				{
					throw new Exception("in UnionBitReadSpecFldFromStr:: fldLen < 0");
				}
				
				/* binary field value is returned as hex text */
				result = data.substring(offset, (offset + fldLen));
                                // ISO-8859-1 turns each char back into the single byte the reply
                                // carried, so the conversion below sees the field's original
                                // bytes.
                                byte[] res = result.getBytes("ISO-8859-1");
				unionStr us = new unionStr();
                                result = us.bcdhex_to_aschex(res);
				
				return result;
			}
			
			offset  += fldLen;
			
		}
		
		throw new Exception("in UnionBitReadSpecFldFromStr:: fldTag " + fldTag + " does not exists!\n");
	}
	
	/**
	 * Parses len chars starting at index begin of s, a package of one char a byte, as a decimal
	 * int. Non-digit text throws NumberFormatException, and a range past the bytes throws
	 * IndexOutOfBoundsException. Example: ("0050003abc", 3, 4) gives 3.
	 */
	public int getLenOfFld(String s,int begin,int len){
		// Chars above U+00FF cannot be encoded in ISO-8859-1 and become '?', so such a char inside
		// the range read makes parseInt throw.
		byte[] result = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		// begin and len count bytes; they match char positions only because the package keeps one
		// char per byte.
		String ks = new String(result,begin,len);
		return Integer.parseInt(ks);
	}
	/**
	 * Sends a caller-built command as a single field and returns the reply field under
	 * conEsscFldDirectHsmCmdRes as text. There is no argument check of its own: an empty command
	 * or a negative length throws in UnionPutFldIntoStr. lenOfHsmCmdReq becomes the header length,
	 * so it must equal the command's length.
	 */
	public String UnionDirectHsmCmd(String hsmCmdReq,int lenOfHsmCmdReq)throws Exception{
		// The count is written first and must equal the number of fields appended below, because a
		// reader of this layout, such as UnionReadSpecFldFromStr, walks exactly that many fields.
		String packageBuf = printCStyle(3,1);
		// offset tracks packageBuf.length(): 3 for the count plus each field's full length. With
		// one char per byte it is also the byte length sent. Example: a 5-char command adds 7 + 5,
		// so offset ends at 15.
		int offset = 3;


		esscFldTagDef fldTag = new esscFldTagDef();
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldDirectHsmCmdReq,hsmCmdReq,lenOfHsmCmdReq);
		if (packageBufFld.length() == 0)
		{
				throw new Exception("in UnionDirectHsmCmd:: UnionPutFldIntoStr for hsmCmdReq!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		// A new CommWithEsscSvr is built per call from the four public fields, so no
		// CommWithEsscSvr object is shared between operations or calls.
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		// Cleared before the exchange; the reply field below is read from whatever the exchange
		// leaves here.
		commWithEsscSvr.returnPackage = "";
		// len is the reply length that bounds the field search. A negative value fails the
		// reader's len < 3 check and throws, so no separate test is made here.
		int len = commWithEsscSvr.UnionCommWithEsscSvr("100",packageBuf,offset);

		return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,len,fldTag.conEsscFldDirectHsmCmdRes);
		
	}
	
	/**
	 * Sends card period, service code, key name and account number, in that order, under code
	 * "501", and returns the reply's conEsscFldVisaCVV field as text. All four must be non-empty;
	 * a null one throws NullPointerException in the first check. A missing CVV tag or a negative
	 * reply length throws from UnionReadSpecFldFromStr.
	 */
	public String UnionGenerateCVV(String cvkName,String period,String serviceCode,String accNo)throws Exception{
		if ((period.length()==0) || (accNo.length()==0) || (serviceCode.length()==0) || (cvkName.length()==0))
       	{
			throw new Exception("in UnionGenerateCVV:: parameter error!");
		}
		// Four fields follow, so the count is "004"; changing the field list means changing this
		// number too.
		String packageBuf = printCStyle(3,4);
		int offset = 3;

		esscFldTagDef fldTag = new esscFldTagDef();
		// Each value's own length is passed, so the header matches the body apart from the
		// multi-byte adjustment UnionPutFldIntoStr makes.
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCardPeriod,period,period.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateCVV:: UnionPutFldIntoStr for conEsscFldCardPeriod!");
		}
		// Example: a 4-char period makes an 11-char field, moving offset from 3 to 14 before the
		// service code is added.
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldServiceID,serviceCode,serviceCode.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateCVV:: UnionPutFldIntoStr for conEsscFldServiceID!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,cvkName,cvkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateCVV:: UnionPutFldIntoStr for conEsscFldKeyName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateCVV:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len =commWithEsscSvr.UnionCommWithEsscSvr("501",packageBuf,offset);
		String res="";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldVisaCVV);
		return res;		
	}	
	
	/**
	 * Sends the four UnionGenerateCVV fields plus the CVV to check, under code "502". Only the
	 * sign of the exchange result is used: a negative one throws, anything else returns 0, and
	 * returnPackage is cleared but never read.
	 */
	public int UnionVerifyCVV(String cvkName,String period,String serviceCode,String accNo,String cvv)throws Exception{
		if ((period.length()==0) || (accNo.length()==0) || (cvv.length()==0) || (serviceCode.length()==0) || (cvkName.length()==0))
       	{
			throw new Exception("in UnionVerifyCVV:: parameter error!");
		}
		String packageBuf = printCStyle(3,5);
		int offset = 3;

		esscFldTagDef fldTag = new esscFldTagDef();
		// Field order matches UnionGenerateCVV, with the CVV appended last under the same tag
		// UnionGenerateCVV reads its result from.
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCardPeriod,period,period.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldCardPeriod!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldServiceID,serviceCode,serviceCode.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldServiceID!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,cvkName,cvkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldKeyName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldVisaCVV,cvv,cvv.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldVisaCVV!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("502",packageBuf,offset);
		if (Len < 0)
		{
			throw new Exception("in UnionVerifyCVV:: UnionCommWithHsmSvr");
		}
		return 0;
	}

	/**
	 * Sends one key-name field under code "282" and returns a two-element array: [0]
	 * conEsscFldKeyValue and [1] conEsscFldKeyCheckValue, both read as text from the same reply.
	 * An empty name, a missing tag, a negative reply length or an empty value throws.
	 */
	public String[] UnionReadKey(String fullKeyName)throws Exception{
		if (fullKeyName.length()==0)
        {
			throw new Exception("in UnionGenerateKey:: parameter error!");
		}
		String packageBuf = printCStyle(3,1);
		int offset =3;
		
		
		esscFldTagDef fldTag = new esscFldTagDef();
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionReadKey:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
		}
		offset +=packageBufFld.length();
		packageBuf+=packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("282",packageBuf,offset);
		// Both slots start empty and are filled in order; the array is returned only after both
		// reads gave non-empty text.
		String results[]={"",""};
		results[0] = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldKeyValue);
		// The reader already throws when the tag is absent, so this check trips only when the
		// field is present with declared length 0.
		if (results[0].length() == 0)
		{
			throw new Exception("in UnionReadKey:: UnionReadSpecFldFromStr for conEsscFldKeyValue!");
		}

		// The second read searches the reply again from the start, so the two tags may appear in
		// either order.
		results[1] = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldKeyCheckValue); 
		if (results[1].length()==0)
		{
			throw new Exception("in UnionReadKey:: UnionReadSpecFldFromStr for conEsscFldCheckValue!");
		}
		return results;
		
	}
	/**
	 * Same request and reply shape as UnionReadKey, under code "281": one key-name field goes out,
	 * and the key value and check value come back in a two-element array.
	 */
	public String[] UnionGenerateKey(String fullKeyName)throws Exception{
		if (fullKeyName.length() == 0)
       	{
			throw new Exception("in UnionGenerateKey:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,1);
		int offset = 3;

		esscFldTagDef fldTag = new esscFldTagDef();                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateKey:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("281",packageBuf,offset);
		String results[]={"",""};
		results[0] = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldKeyValue);
		
		if (results[0].length() == 0)
		{
			throw new Exception("in UnionGenerateKey:: UnionReadSpecFldFromStr for conEsscFldKeyValue!");
		}

		// As in UnionReadKey, an absent tag throws inside the reader and an empty value throws
		// just below.
		results[1] = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldKeyCheckValue);
		
		if (results[1].length() == 0)
		{
			throw new Exception("in UnionGenerateKey:: UnionReadSpecFldFromStr for conEsscFldCheckValue!");
		}
		return results;
	}

	/**
	 * Sends a ZMK name and a key length under code "284", then returns key value and check value
	 * the way UnionGenerateKey does. keyLenFlag selects the length text: 0 gives "64", 1 gives
	 * "128", 2 gives "192"; any other flag throws before anything is sent.
	 */
	public String[]UnionGenerateKeyByZMK(String zmkName,int keyLenFlag)throws Exception{
		if (zmkName.length() == 0)
       	{
			throw new Exception("in UnionGenerateKeyByZMK:: parameter error!");
		}
		
		String keyLenBuf= "";
		if (keyLenFlag == 0)
			keyLenBuf = "64";
		else if (keyLenFlag == 1)
			keyLenBuf = "128";
		else if (keyLenFlag == 2)
			keyLenBuf = "192";
		else
		{
			throw new Exception("in UnionGenerateKeyByZmk:: invalidKeyLenFlag "+keyLenFlag);
		}
		
		String packageBuf = printCStyle(3,2);
		int offset = 3;
		
		
		esscFldTagDef fldTag = new esscFldTagDef();                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZMKName,zmkName,zmkName.length());
		if (packageBufFld.length() == 0 ) 
		{
			throw new Exception("in UnionGenerateKeyByZmk:: UnionPutFldIntoStr for conEsscFldZMKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		// The length goes out as decimal text; for flag 1 the field is the tag, "0003" and "128".
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyLenFlag,keyLenBuf,keyLenBuf.length());
		if (packageBufFld.length() == 0 ) 
		{
			throw new Exception("in UnionGenerateKeyByZmk:: UnionPutFldIntoStr for conEsscFldKeyLenFlag!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("284",packageBuf,offset);
		
		String results[] = {"",""};
		results[0] = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldKeyValue);
		if (results[0].length() == 0)
		{
			throw new Exception("in UnionGenerateKey:: UnionReadSpecFldFromStr for conEsscFldKeyValue!");
		}

		results[1] = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldKeyCheckValue);
		if (results[1].length() == 0)
		{
			throw new Exception("in UnionGenerateKey:: UnionReadSpecFldFromStr for conEsscFldKeyValue!");
		}
		
		return results;
	}
	/**
	 * Sends only a key name, under code "285", and reads nothing back: a negative return throws,
	 * anything else returns 0. UnionGenerateKey sends the same single field and also returns the
	 * key value and check value.
	 */
	public int UnionGenerateKeyMerely(String fullKeyName)throws Exception{
		if (fullKeyName.length() == 0)
       	{
			throw new Exception("in UnionGenerateKey:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,1);
		
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateKeyMerely:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("285",packageBuf,offset);
		
		if (Len < 0)
		{
			throw new Exception("in UnionGenerateKeyMerely:: UnionCommWithHsmSvr!");
		}
		return 0;
	}

	/**
	 * Sends key name, key value and check value, in that order, under code "283". The result is 0,
	 * or an exception for an empty argument, a field writer failure or a negative exchange return;
	 * no reply field is read.
	 */
	public int UnionStoreKey(String fullKeyName,String keyValue,String checkValue)throws Exception{
		if ((fullKeyName.length() == 0) || (keyValue.length() == 0) || (checkValue.length() == 0))
       	{
			throw new Exception("in UnionStoreKey:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,3);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionStoreKey:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue,keyValue,keyValue.length());
		if (packageBufFld.length() == 0) 
		{
			throw new Exception("in UnionStoreKey:: UnionPutFldIntoStr for conEsscFldKeyValue!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue,checkValue,checkValue.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionStoreKey:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		// Only the sign of this result is used; the reply content is not examined.
		int ret = commWithEsscSvr.UnionCommWithEsscSvr("283",packageBuf,offset);
		if (ret < 0)
		{
			throw new Exception("in UnionStoreKey:: UnionCommWithEsscSvr return result < 0!");
		}
		return 0;
	}

	/**
	 * Sends key name and MAC data under code "302" and returns the reply's conEsscFldMac field as
	 * text. lenOfMacData must be positive and becomes the data header's length while all of
	 * macData follows, so the caller keeps it equal to macData.length(); the first check does not
	 * compare them.
	 */
	public String UnionGenerateMac(String fullKeyName,int lenOfMacData,String macData)throws Exception{
		if ((fullKeyName.length() == 0) || (macData.length() == 0) || (lenOfMacData <= 0))
       	{
			throw new Exception("in UnionGenerateMac:: parameter error!\n");
		}
		
		String packageBuf= printCStyle(3,2);
		int offset = 3;
		
		
		esscFldTagDef fldTag = new esscFldTagDef();                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateMac:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		// Example: macData "1234567890" with lenOfMacData 10 gives the header tag plus "0010",
		// followed by the ten chars.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData,macData,lenOfMacData);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateMac:: UnionPutFldIntoStr for conEsscFldMacData!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		// MacLen is the length of the reply, not of the MAC; it only bounds the search for
		// conEsscFldMac.
		int MacLen = commWithEsscSvr.UnionCommWithEsscSvr("302",packageBuf,offset);
		String mac = "";
		mac = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,MacLen,fldTag.conEsscFldMac);
		return mac;
		
	}

	/**
	 * Sends key name, MAC data and the MAC to check under code "332"; returns 0, or throws on a
	 * negative exchange return. The data header takes lenOfMacData under the same rule as
	 * UnionGenerateMac.
	 */
	public int UnionVerifyMac(String fullKeyName,int lenOfMacData,String macData,String mac)throws Exception{
		if ((fullKeyName.length() == 0) || (macData.length() == 0 ) || (lenOfMacData <= 0 ) || (mac.length() == 0))
       	{
			throw new Exception("in UnionVerifyMac:: parameter error!\n");
		}
		
		String packageBuf = printCStyle(3,3);
		int offset = 3;

		esscFldTagDef fldTag = new esscFldTagDef();
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyMac:: UnionPutFldIntoStr for conEsscFldKeyName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		// As in UnionGenerateMac, lenOfMacData, not macData.length(), sets this header; a reader
		// walking by declared lengths looks for the MAC header right after lenOfMacData chars.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData,macData,lenOfMacData);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyMac:: UnionPutFldIntoStr for conEsscFlMacData!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		
		// The MAC under test goes out under conEsscFldMac, the tag UnionGenerateMac reads its
		// result from.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMac,mac,mac.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyMac:: UnionPutFldIntoStr for conEsscFldMac!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld; 
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		int ret = commWithEsscSvr.UnionCommWithEsscSvr("332",packageBuf,offset);
		if (ret < 0)
		{
			throw new Exception("in UnionVerifyMac:: UnionCommWithEsscSvr!");
		}
		return 0;
	}

	/**
	 * Same fields, checks and reply tag as UnionGenerateMac, sent under code "335" instead of
	 * "302".
	 */
	public String UnionGenerateChinaPayMac(String fullKeyName,int lenOfMacData,String macData)throws Exception{
		if ((fullKeyName.length() == 0) || (macData.length() == 0) || (lenOfMacData <= 0))
       	{
			throw new Exception("in UnionGenerateChinaPayMac:: parameter error!\n");
		}
		
		String packageBuf = printCStyle(3,2);
		int offset = 3;
		esscFldTagDef fldTag = new esscFldTagDef();                
		
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateChinaPayMac:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData,macData,lenOfMacData);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateChinaPayMac:: UnionPutFldIntoStr for conEsscFldMacData!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int MacLen = commWithEsscSvr.UnionCommWithEsscSvr("335",packageBuf,offset);
		String mac = "";
		mac = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,MacLen,fldTag.conEsscFldMac);
		return mac;
		
	}

	/**
	 * Same three fields and checks as UnionVerifyMac, sent under code "336"; returns 0 or throws
	 * on a negative exchange return.
	 */
	public int UnionVerifyChinaPayMac(String fullKeyName,int lenOfMacData,String macData,String mac)throws Exception{
		if ((fullKeyName.length() == 0) || (macData.length() == 0) || (lenOfMacData <= 0) || (mac.length() == 0))
       	{
			throw new Exception("in UnionVerifyChinaPayMac:: parameter error!\n");
		}

		String packageBuf= printCStyle(3, 3);
		int offset = 3;

                
		esscFldTagDef fldTag = new esscFldTagDef();
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyChinaPayMac:: UnionPutFldIntoStr for conEsscFldKeyName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData,macData,lenOfMacData);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyChinaPayMac:: UnionPutFldIntoStr for conEsscFlMacData!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMac,mac,mac.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyChinaPayMac:: UnionPutFldIntoStr for conEsscFldMac!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		int ret = commWithEsscSvr.UnionCommWithEsscSvr("336",packageBuf,offset);
		if (ret < 0)
		{
			throw new Exception("in UnionVerifyChinaPayMac:: UnionCommWithEsscSvr!");
		}
		return 0;
	}
	 
	/**
	 * Sends a ZMK name, the key itself as keyByZmk under conEsscFldKeyValue, and the MAC data, in
	 * that order, under code "337", then returns conEsscFldMac as text. Unlike the other MAC
	 * calls, the key travels in the request instead of being named; lenOfMacData sets the data
	 * header as in UnionGenerateMac.
	 */
	public String	UnionGenerateChinaPayMacUsingKeyByZmk(String zmkName,String keyByZmk,int lenOfMacData,String macData)throws Exception{
		if ((zmkName.length() == 0) || (macData.length() == 0) || (lenOfMacData <= 0) || (keyByZmk.length() == 0))
       	{
			throw new Exception("in UnionGenerateChinaPayMacUsingKeyByZmk:: parameter error!\n");
		}

		String packageBuf = printCStyle(3,3);
		int offset = 3;

                
		esscFldTagDef fldTag = new esscFldTagDef();              
		
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZMKName,zmkName,zmkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateChinaPayMacUsingKeyByZmk:: UnionPutFldIntoStr for conEsscFldZMKName!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue,keyByZmk,keyByZmk.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateChinaPayMacUsingKeyByZmk:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData,macData,lenOfMacData);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateChinaPayMacUsingKeyByZmk:: UnionPutFldIntoStr for conEsscFldMacData!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int MacLen = commWithEsscSvr.UnionCommWithEsscSvr("337",packageBuf,offset);
		String mac = "";
		mac = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,MacLen,fldTag.conEsscFldMac);
		return mac;
		
	}

	/**
	 * Sends a first and a second key name, a PIN block and an account number under code "301" and
	 * returns conEsscFldEncryptedPinByZPK2 as text. pinBlock1 must be exactly 16 chars; an empty
	 * block fails both of its tests.
	 */
	public String UnionTranslatePin(String fullKeyName1,String fullKeyName2,String pinBlock1,String accNo)throws Exception{
		if ((fullKeyName1.length() == 0) || (fullKeyName2.length() == 0) || (pinBlock1.length() == 0) || (accNo.length() == 0) || (pinBlock1.length() != 16))
        {
			throw new Exception("in UnionTranslatePin:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,4);
		
		int offset = 3;

		esscFldTagDef fldTag = new esscFldTagDef();              
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName,fullKeyName1,fullKeyName1.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePin:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName,fullKeyName2,fullKeyName2.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePin:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		// The literal 16 equals pinBlock1.length(), which the first check guarantees.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK1,pinBlock1,16);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePin:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePin:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		// Len bounds the search for the result tag; a negative Len or an absent tag throws in the
		// reader.
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("301",packageBuf,offset);
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldEncryptedPinByZPK2);
		return res;
	}	

	/**
	 * Sends key name, clear PIN and account number under code "433" and returns
	 * conEsscFldEncryptedPinByZPK as text. Each argument must be non-empty; the clear PIN's length
	 * is otherwise unchecked, and it travels as plain text in the package.
	 */
	public String UnionEncryptPin(String fullKeyName,String clearPin,String accNo)throws Exception{
		if ((fullKeyName.length() == 0) || (clearPin.length() == 0) || (accNo.length() == 0))
        {
			throw new Exception("in UnionEncryptPin:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,3);
		
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionEncryptPin:: UnionPutFldIntoStr for conEsscFldKeyName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPlainPin,clearPin,clearPin.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionEncryptPin:: UnionPutFldIntoStr for conEsscFldPlainPin!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionEncryptPin:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("433",packageBuf,offset);
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldEncryptedPinByZPK);
		return res;
	}	
	
	/**
	 * Sends zpkName under conEsscFldFirstWKName and pvkName under conEsscFldSecondWKName, then the
	 * PIN block and account number, under code "303", and returns conEsscFldVisaPVV as text.
	 * Unlike UnionTranslatePin, no fixed length is required of the PIN block.
	 */
	public String UnionDerivePVVFromPinByZpk(String zpkName,String pvkName,String pinBlock,String accNo)throws Exception{
		if ((zpkName.length() == 0) || (pvkName.length() == 0) || (pinBlock.length() == 0) || (accNo.length() == 0))
        {
			throw new Exception("in UnionDerivePVVFromPinByZpk:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,4);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName,zpkName,zpkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePVVFromPinByZpk:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName,pvkName,pvkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePVVFromPinByZpk:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		// The PIN block only has to be non-empty and at most 9999 bytes, the limits
		// UnionPutFldIntoStr enforces.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlock,pinBlock.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePVVFromPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePVVFromPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("303",packageBuf,offset);
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldVisaPVV);
		return res;
	}
	
	/**
	 * Sends the four UnionDerivePVVFromPinByZpk fields plus the PVV under conEsscFldVisaPVV, under
	 * code "304"; returns 0 or throws on a negative exchange return, reading no reply field.
	 */
	public int UnionVerifyPVVAndPinByZpk(String zpkName,String pvkName,String pinBlock,String accNo,String pvv)throws Exception{
		if ((zpkName.length() == 0) || (pvkName.length() == 0) || (pinBlock.length() == 0) || (accNo.length() == 0) || (pvv.length() == 0))
        {
			throw new Exception("in UnionVerifyPVVAndPinByZpk:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,5);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              

                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName,zpkName,zpkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName,pvkName,pvkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlock,pinBlock.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldVisaPVV,pvv,pvv.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldVisaPVV!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("304",packageBuf,offset);
		if (Len < 0)
		{
			throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionCommWithEsscSvr!");
		}
		return 0;
	}
	
	/**
	 * Sends the ZPK name under conEsscFldKeyName, not conEsscFldFirstWKName as in the PVV calls,
	 * then the PIN block and the account number, under code "306", and returns
	 * conEsscFldEncryptedPinByLMK0203 as text.
	 */
	public String UnionDerivePinByLmkFromPinByZpk(String zpkName,String pinBlock,String accNo)throws Exception{
		if ((zpkName.length() == 0)  || (pinBlock.length() == 0) || (accNo.length() == 0))
                {
			throw new Exception("in UnionDerivePinByLmkFromPinByZpk:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,3);
		int offset = 3;
	
                
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,zpkName,zpkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePinByLmkFromPinByZpk:: UnionPutFldIntoStr for conEsscFldKeyName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlock,pinBlock.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePinByLmkFromPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePinByLmkFromPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("306",packageBuf,offset);
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldEncryptedPinByLMK0203);
		return res;
	}
	
	/**
	 * Like UnionTranslatePin but with two account numbers, under conEsscFldAccNo1 and
	 * conEsscFldAccNo2, making five fields under code "310". The 16-char rule on pinBlock1 and the
	 * result tag conEsscFldEncryptedPinByZPK2 are the same.
	 */
	public String UnionTranslatePinWith2AccNo(String fullKeyName1,String fullKeyName2,String pinBlock1,String accNo1,String accNo2)throws Exception{
		if ((fullKeyName1.length() == 0) || (fullKeyName2.length() == 0) || (pinBlock1.length() == 0) || (accNo1.length() == 0) || (accNo2.length() == 0) || (pinBlock1.length() != 16))
        {
			throw new Exception("in UnionTranslatePinWith2AccNo:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,5);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName,fullKeyName1,fullKeyName1.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName,fullKeyName2,fullKeyName2.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		// Same literal length as in UnionTranslatePin, backed by the same 16-char check above.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK1,pinBlock1,16);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!"); 
		}     
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo1,accNo1,accNo1.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldAccNo1!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo2,accNo2,accNo2.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldAccNo2!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("310",packageBuf,offset);
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldEncryptedPinByZPK2);
		return res;
	}
	
	/**
	 * Sends a PIN length and an account number under code "401" and returns
	 * conEsscFldEncryptedPinByLMK0203 as text. pinLen is not range-checked; it goes out as decimal
	 * text, so 6 gives a field with length "0001" and value "6", and -4 gives the text "-4".
	 */
	public String UnionGeneratePinRandomly(int pinLen,String accNo)throws Exception{
		if (accNo.length() == 0)
       	{
			throw new Exception("UnionGeneratePinRandomly:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,2);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String bufPinLen = String.valueOf(pinLen);
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldForPinLength,bufPinLen,bufPinLen.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGeneratePinRandomly:: UnionPutFldIntoStr for conEsscFldForPinLength!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGeneratePinRandomly:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("401",packageBuf,offset);
		
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldEncryptedPinByLMK0203);
		return res;
	}
	
	/**
	 * Same four fields and tags as UnionDerivePVVFromPinByZpk, sent under code "404"; the reply
	 * field read is conEsscFldIBMPinOffset, returned as text.
	 */
	public String UnionDerivePinOffsetFromPinByZpk(String zpkName,String pvkName,String pinBlock,String accNo)throws Exception{
		if ((zpkName.length() == 0) || (pvkName.length() == 0) || (pinBlock.length() == 0) || (accNo.length() == 0))
        {
			throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,4);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName,zpkName,zpkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName,pvkName,pvkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlock,pinBlock.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("404",packageBuf,offset);
		
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldIBMPinOffset);
		return res;
	}
	
	/**
	 * Sends the four UnionDerivePinOffsetFromPinByZpk fields plus the offset under code "461";
	 * returns 0, or throws on a negative exchange return.
	 */
	public int UnionVerifyPinOffsetAndPinByZpk(String zpkName,String pvkName,String pinBlock,String accNo,String pinOffset)throws Exception{
		if ((zpkName.length() == 0) || (pvkName.length() == 0) || (pinBlock.length() == 0) || (accNo.length() == 0))

        {
			throw new Exception("in UnionVerifyPinOffsetAndPinByZpk:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,5);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName,zpkName,zpkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName,pvkName,pvkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlock,pinBlock.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;


		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UUnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		// pinOffset is not in the first check, so an empty offset throws here from
		// UnionPutFldIntoStr, with that method's message.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIBMPinOffset,pinOffset,pinOffset.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UUnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldIBMPinOffset!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";

		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("461",packageBuf,offset);
		
		if (Len < 0)
		{
			throw new Exception("in UUnionVerifyPinOffsetAndPinByZpk:: UnionCommWithEsscSvr");
		}
		return 0;
	}
	
	/**
	 * Sends pinCyperLen, the clear PIN and the account number under code "431" and returns
	 * conEsscFldEncryptedPinByLMK0203 as text. The number goes out under conEsscFldForPinLength,
	 * the tag UnionGeneratePinRandomly uses for its PIN length.
	 */
	public String UnionEncryptPinByLmk(int pinCyperLen,String clearPin,String accNo)throws Exception{
		if ((clearPin.length() == 0) || (accNo.length() == 0))
        {
			throw new Exception("in UnionEncryptPinByLmk:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,3);
		int offset = 3;
		String tmpBuf = String.valueOf(pinCyperLen);
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		// Example: pinCyperLen 12 becomes "12", a field whose length header is "0002".
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldForPinLength,tmpBuf,tmpBuf.length());
		if (packageBufFld.length() == 0 )
		{
			throw new Exception("in UnionEncryptPinByLmk:: UnionPutFldIntoStr for conEsscFldForPinLength!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
	
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPlainPin,clearPin,clearPin.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionEncryptPinByLmk:: UnionPutFldIntoStr for conEsscFldPlainPin!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionEncryptPinByLmk:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("431",packageBuf,offset);
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldEncryptedPinByLMK0203);
		return res;
	}
	
	/**
	 * Sends the ZPK name under conEsscFldKeyName, the PIN block, the account number and pinByLmk
	 * under conEsscFldEncryptedPinByLMK0203, under code "465"; returns 0 or throws on a negative
	 * exchange return.
	 */
	public int UnionVerifyPinByLmkAndPinByZpk(String zpkName,String pinBlock,String accNo,String pinByLmk)throws Exception{
		if ((zpkName.length() == 0)  || (pinBlock.length() == 0) || (accNo.length() == 0))
        {
			throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,4);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,zpkName,zpkName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionPutFldIntoStr for conEsscFldKeyName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlock,pinBlock.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,accNo,accNo.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		
		// pinByLmk is not in the first check; an empty value throws from UnionPutFldIntoStr
		// instead. Its tag is the one UnionEncryptPinByLmk and UnionDerivePinByLmkFromPinByZpk
		// read their results from.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByLMK0203,pinByLmk,pinByLmk.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByLMK0203!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("465",packageBuf,offset);
		
		if (Len < 0)
		{
			throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionCommWithEsscSvr");
		}
		return 0;
		
	}
	
	/**
	 * Sends application id, data and pad flag, in that order, under code "134" and returns
	 * conEsscFldSign read as text. UnionNewGenerateSignature uses the same code with an extra
	 * algorithm field and reads the signature as binary.
	 */
	public String UnionGenerateSignature(String idOfApp,String flag,int lenOfData,String data)throws Exception{
		
		if ((idOfApp.length() == 0) || (data.length() == 0))
        {
			throw new Exception("in UnionGenerateSignature:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,3);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIDOfApp,idOfApp,idOfApp.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateSignature:: UnionPutFldIntoStr for conEsscFldIDOfApp!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignData,data,data.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateSignature:: UnionPutFldIntoStr for conEsscFldSignData!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
				
		// flag is not in the first check; an empty flag throws from UnionPutFldIntoStr.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignDataPadFlag,flag,flag.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionGenerateSignature:: UnionPutFldIntoStr for conEsscFldSignDataPadFlag!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("134",packageBuf,offset);
		
		String res = "";
		res = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldSign);
		return res;
	}
	
	/**
	 * Sends key name, data, signature and pad flag under code "133"; returns 0 or throws on a
	 * negative exchange return. lenOfData and lenOfSign set the data and signature headers, so
	 * each must equal its string's length; lenOfSign must also be positive.
	 */
	public int UnionVerifySignature(String keyName,String flag,int lenOfData,String data,String sign,int lenOfSign)throws Exception{
		if ((keyName.length() == 0) || (data.length() == 0) || (lenOfSign <= 0))
        {
			throw new Exception("in UnionVerifySignature:: parameter error!");
		}
		
		String packageBuf = printCStyle(3,4);
		int offset = 3;
		
		esscFldTagDef fldTag = new esscFldTagDef();              
                
		
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,keyName,keyName.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifySignature:: UnionPutFldIntoStr for conEsscFldKeyName!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		// lenOfData is not checked up front; a negative one throws in UnionPutFldIntoStr, and any
		// other value is written as the header.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignData,data,lenOfData);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifySignature:: UnionPutFldIntoStr for conEsscFldSignData!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		
		// The signature goes out as text here; UnionNewVerifySignature sends it as bytes instead.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSign,sign,lenOfSign);
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifySignature:: UnionPutFldIntoStr for conEsscFldSign!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

                
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignDataPadFlag,flag,flag.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionVerifySignature:: UnionPutFldIntoStr for conEsscFldSignDataPadFlag!");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		commWithEsscSvr.returnPackage = "";
		
		int Len = commWithEsscSvr.UnionCommWithEsscSvr("133",packageBuf,offset);
		
		if (Len < 0)
		{
			throw new Exception("in UnionVerifySignature:: UnionCommWithEsscSvr");
		}
		return 0;
	}

	/**
	 * Same request as UnionGenerateSignature plus hashID under conEsscFldAlgorithmMode, making
	 * four fields under the same code "134". The signature is read with
	 * UnionBitReadSpecFldFromStr, so it comes back built from the field's raw bytes rather than
	 * decoded as text.
	 */
	public String UnionNewGenerateSignature(String idOfApp, String flag, String hashID, int lenOfData, String data)throws Exception
	{
		if ((idOfApp.length() == 0) || (data.length() == 0))
        {
                 throw new Exception("in UnionNewGenerateSignature:: parameter error!");
        }

        String packageBuf = printCStyle(3,4);
        int offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();

        String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIDOfApp,idOfApp,idOfApp.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionNewGenerateSignature:: UnionPutFldIntoStr for conEsscFldIDOfApp!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignData,data,data.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionNewGenerateSignature:: UnionPutFldIntoStr for conEsscFldSignData!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;


         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignDataPadFlag,flag,flag.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionNewGenerateSignature:: UnionPutFldIntoStr for conEsscFldSignDataPadFlag!");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         // hashID is not in the first check; an empty one throws from UnionPutFldIntoStr.
         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithmMode,hashID,hashID.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionNewGenerateSignature:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

		 CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
		 commWithEsscSvr.returnPackage = "";

         int Len = commWithEsscSvr.UnionCommWithEsscSvr("134",packageBuf,offset);

        String res = "";
        // A negative Len fails the reader's len < 3 check and throws, as with the text reader.
        res = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,Len,fldTag.conEsscFldSign);
        return res;
	}
	
	/**
	 * Builds the four text fields as usual, then appends the signature as a binary field and sends
	 * the whole package as bytes through UnionBitCommWithEsscSvr under code "133". sign arrives as
	 * hex text and is converted to bytes first, so the signature header uses the converted array's
	 * length and lenOfSign only has to be positive. Returns 0 or throws on a negative exchange
	 * return.
	 */
	public int UnionNewVerifySignature(String keyName, String flag, String hashID, int lenOfData, String data, String sign, int lenOfSign)throws Exception
	{
		if ((keyName.length() == 0) || (data.length() == 0) || (lenOfSign <= 0))
        {
			throw new Exception("in UnionNewVerifySignature:: parameter error!");
		}

        String packageBuf = printCStyle(3,5);
        int offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();


        String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,keyName,keyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionNewVerifySignature:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignData,data,lenOfData);
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionNewVerifySignature:: UnionPutFldIntoStr for conEsscFldSignData!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;


        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignDataPadFlag,flag,flag.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionNewVerifySignature:: UnionPutFldIntoStr for conEsscFldSignDataPadFlag!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithmMode,hashID,hashID.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionNewVerifySignature:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        /* the signature is sent as binary, converted from its hex text */
        unionStr us = new unionStr();
        // An empty conversion result would make UnionBitPutFldIntoStr throw its parameter error.
        byte[] signBcd = us.aschex_to_bcdhex(sign);
        byte[] packageBufFldBit = UnionBitPutFldIntoStr(fldTag.conEsscFldSign,signBcd,signBcd.length);
        if (packageBufFldBit.length == 0)
        {
                throw new Exception("in UnionNewVerifySignature:: UnionBitPutFldIntoStr for conEsscFldSign!");
        }
        // offset now counts bytes, as packageBuf holds one char a byte.
        offset += packageBufFldBit.length;

        // packageBuf was built from ISO-8859-1-decoded bytes, so encoding it with that charset
        // gives back those exact bytes; the binary field is then appended after them and stays
        // last in the package.
        byte[] packageBufBit = bytePlusByte(packageBuf.getBytes("ISO-8859-1"),packageBufFldBit);

		// returnPackage is not cleared here because nothing is read back.
		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                
        // The length passed is offset, which now equals packageBufBit.length.
        int Len = commWithEsscSvr.UnionBitCommWithEsscSvr("133",packageBufBit,offset);

        if (Len < 0)
        {
                throw new Exception("in UnionNewVerifySignature:: UnionBitCommWithEsscSvr");
        }
        return 0;
	}

	/**
	 * Sends key name, ZMK name, key value and check value under code "286"; returns 0 or throws on
	 * a negative exchange return. Compared with UnionStoreKey, the only extra field is the ZMK
	 * name.
	 */
	public int UnionStoreKeyBySpecZmk(String fullKeyName,String zmkName,String keyValue,String checkValue)throws Exception
	{
		if ((fullKeyName.length() == 0) || (keyValue.length() == 0) || (checkValue.length() == 0))
        {
                throw new Exception("in UnionStoreKeyBySpecZmk:: parameter error!");
        }

        String packageBuf = printCStyle(3,4);
        int offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();


        String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

         // zmkName is not in the first check; an empty name throws from UnionPutFldIntoStr.
         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZMKName,zmkName,zmkName.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldZMKName!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue,keyValue,keyValue.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldKeyValue!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue,checkValue,checkValue.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;
		  CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                
          int ret = commWithEsscSvr.UnionCommWithEsscSvr("286",packageBuf,offset);
          if (ret < 0)
          {
                throw new Exception("in UnionStoreKeyBySpecZmk:: UnionCommWithEsscSvr return result < 0!");
          }
          return 0;
	}

	/**
	 * Sends key name, clear data, IV and algorithm flag under code "703" and returns
	 * conEsscFldCiperData built from the reply field's raw bytes. clearDataLen becomes the data
	 * header length, so it must equal clearData's length; it is not checked before
	 * UnionPutFldIntoStr.
	 */
	public  String UnionEncryptData(String fullKeyName,int clearDataLen,String clearData,String initIV,String arithmeticFlag )throws Exception
	{
		/* initIV is the initial vector */
		if ((fullKeyName.length() == 0) || (clearData.length() == 0) || (initIV.length() == 0) || (arithmeticFlag.length() == 0))
        {
                throw new Exception("in UnionEncryptData:: parameter error!");
        }


         String packageBuf = printCStyle(3,4);
         int offset = 3;

         esscFldTagDef fldTag = new esscFldTagDef();


         String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         // Example: clearData "ABCDEFGH" with clearDataLen 8 gives a header ending in "0008".
         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPlainData,clearData,clearDataLen);
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionEncryptData:: UnionPutFldIntoStr for conEsscFldPlainData!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIV,initIV,initIV.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionEncryptData:: UnionPutFldIntoStr for conEsscFldIV!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithmMode,arithmeticFlag,arithmeticFlag.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionEncryptData:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;
		 CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                
         // A negative ret throws before any parse; otherwise it bounds the search below.
         int ret = commWithEsscSvr.UnionCommWithEsscSvr("703",packageBuf,offset);
         if (ret < 0)
         {
                throw new Exception("in UnionEncryptData:: UnionCommWithEsscSvr return result < 0!");
         }
 
        String res = "";
        res = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldCiperData);
        return res;
	}

	/**
	 * Counterpart of UnionEncryptData under code "704": the cipher text goes out under
	 * conEsscFldCiperData with cryptographLen as its header length, and conEsscFldPlainData comes
	 * back built from the reply field's raw bytes, left for the caller to convert.
	 */
	public String UnionDecryptData(String fullKeyName,int cryptographLen,String cryptograph,String initIV,String arithmeticFlag )throws Exception
	{
		/* initIV is the initial vector */
		if ((fullKeyName.length() == 0) || (cryptograph.length() == 0) || (initIV.length() == 0) || (arithmeticFlag.length() == 0))
        {
                throw new Exception("in UnionDecryptData:: parameter error!");
        }


         String packageBuf = printCStyle(3,4);
         int offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();


        String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName,fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDecryptData:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        // cryptographLen becomes this header's length as given; a negative one throws in
        // UnionPutFldIntoStr.
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCiperData,cryptograph,cryptographLen);
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDecryptData:: UnionPutFldIntoStr for conEsscFldCiperData!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIV,initIV,initIV.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionDecryptData:: UnionPutFldIntoStr for conEsscFldIV!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithmMode,arithmeticFlag,arithmeticFlag.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionDecryptData:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;
		  CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                
          int ret = commWithEsscSvr.UnionCommWithEsscSvr("704",packageBuf,offset);
          if (ret < 0)
          {
                throw new Exception("in UnionDecryptData:: UnionCommWithEsscSvr return result < 0!");
          }

		String res = "";
		res = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldPlainData);
		return res;
	}
	/**
	 * Sends key name, PVK name under conEsscFldPVKName, PIN block and account number under code
	 * "520". The reply's conEsscFldPinOffset field is read as binary and passed through
	 * aschex_to_bcdhex, the converter the signature path uses to turn hex text into bytes; those
	 * bytes are returned as text.
	 */
	public  String UnionDerivePinOffsetFromPinByIBM(String fullKeyName1,String fullKeyName2,String pinBlock1,String AccNo)throws Exception
	{
		if ((fullKeyName1.length() == 0) || (fullKeyName2.length() == 0) || (pinBlock1.length() == 0) || (AccNo.length() == 0))
        {
                throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: parameter error!");
        }


         String packageBuf = printCStyle(3,4);
         int offset = 3;

         esscFldTagDef fldTag = new esscFldTagDef();


         String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullKeyName1,fullKeyName1.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPVKName,fullKeyName2,fullKeyName2.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionPutFldIntoStr for conEsscFldCiperData!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlock1,pinBlock1.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionPutFldIntoStr for conEsscFldIV!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,AccNo,AccNo.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;
		  CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                
          int ret = commWithEsscSvr.UnionCommWithEsscSvr("520",packageBuf,offset);
          if (ret < 0)
          {
                throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionCommWithEsscSvr return result < 0!");
          }

		String tmpStr = "";
		tmpStr = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldPinOffset);
		unionStr us = new unionStr();
		byte[] bcdStr = us.aschex_to_bcdhex(tmpStr);
		// new String without a charset decodes with the platform default, so bytes above 0x7F can
		// read differently across platforms.
		String pinOffset = new String(bcdStr);
		return pinOffset;
	}
	/**
	 * Seven fields under code "510": two key names, the 16-char PIN block, two account numbers and
	 * two algorithm modes. The result comes from conEsscFldEncryptedPinByZPK2 by the same binary
	 * read, conversion and default-charset decoding as in UnionDerivePinOffsetFromPinByIBM.
	 */
	public  String UnionTranslatePinWith2AccNo2Arith(String fullKeyName1,String fullKeyName2,String pinBlock1,String accNo1,String accNo2,String arithmeticMode1,String arithmeticMode2)throws Exception
	{
		// The length test on pinBlock1 stands in for an emptiness test: anything but exactly 16
		// chars, empty included, throws.
		if ((fullKeyName1.length() == 0) || (fullKeyName2.length() == 0) || (pinBlock1.length() != 16) || (accNo1.length() == 0) || (accNo2.length() == 0) || (arithmeticMode1.length() == 0) || (arithmeticMode2.length() == 0))
        {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: parameter error!");
        }


         String packageBuf = printCStyle(3,7);
         int offset = 3;

         esscFldTagDef fldTag = new esscFldTagDef();


         String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName,fullKeyName1,fullKeyName1.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldFirstWKName!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName,fullKeyName2,fullKeyName2.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK1,pinBlock1,pinBlock1.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo1,accNo1,accNo1.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldAccNo1!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo2,accNo2,accNo2.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldAccNo2!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;


         // The two modes go out under separate tags, conEsscFldAlgorithm01Mode then
         // conEsscFldAlgorithm02Mode, each as the caller's text.
         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithm01Mode,arithmeticMode1,arithmeticMode1.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldAlgorithm01Mode!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;

         packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithm02Mode,arithmeticMode2,arithmeticMode2.length());
         if (packageBufFld.length() == 0)
         {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldAlgorithm02Mode!\n");
         }
         offset += packageBufFld.length();
         packageBuf += packageBufFld;



		  CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                
          int ret = commWithEsscSvr.UnionCommWithEsscSvr("510",packageBuf,offset);
          if (ret < 0)
          {
                throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionCommWithEsscSvr return result < 0!");
          }

		String tmpStr = "";
		tmpStr = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldEncryptedPinByZPK2);

		unionStr us = new unionStr();
		byte[] bcdStr = us.aschex_to_bcdhex(tmpStr);
		String pinBlock2 = new String(bcdStr);

		return pinBlock2;
	}

        /**
         * Sends application id and key index under code "517" and returns conEsscFldKeyValue
         * through the binary read, conversion and default-charset decoding used by
         * UnionDerivePinOffsetFromPinByIBM. The overload taking one name asks by key name under
         * another code and returns a different form.
         */
        public  String UnionGetPKValue(String appNo, String index)throws Exception
        {
		if (appNo.length() == 0)
               {
                        throw new Exception("in UnionGetPKValue:: parameter error!");
               }

               String packageBuf = printCStyle(3,2);
               int offset = 3;


               esscFldTagDef fldTag = new esscFldTagDef();
               String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIDOfApp,appNo,appNo.length());
               if (packageBufFld.length() == 0)
               {
                        throw new Exception("in UnionGetPKValue:: UnionPutFldIntoStr for conEsscFldIDOfApp!\n");
               }
               offset += packageBufFld.length();
               packageBuf += packageBufFld;

               // index is not in the first check; an empty index throws from UnionPutFldIntoStr.
               packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex,index,index.length());
               if (packageBufFld.length() == 0)
               {
                        throw new Exception("in UnionGetPKValue:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
               }
               offset += packageBufFld.length();
               packageBuf += packageBufFld;

		 	   CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
               
               int ret = commWithEsscSvr.UnionCommWithEsscSvr("517",packageBuf,offset);
               if (ret < 0)
               {
                       throw new Exception("in UnionGetPKValue:: UnionCommWithEsscSvr return result < 0!");
               }

		String tmpStr = "";
		tmpStr = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldKeyValue);

		unionStr us = new unionStr();
		// The binary read gives text built from the field's bytes; aschex_to_bcdhex turns it back
		// into bytes, and new String decodes them with the default charset.
		byte[] bcdStr = us.aschex_to_bcdhex(tmpStr);
		String pkValue = new String(bcdStr);

		return pkValue;
        }

        /**
         * Sends application id, key index and key length under code "516" and returns
         * conEsscFldKeyValue the same way as UnionGetPKValue(appNo, index). Code "516" is also
         * used by UnionChangeCharPinByPkToPinBlockByLocalZpk with a different field set.
         */
        public  String UnionGeneRsaPK(String appNo, String index,int pkLen)throws Exception
        {
                if (appNo.length() == 0)
               {
                        throw new Exception("in UnionGeneRsaPK:: parameter error!");
               }

               String packageBuf = printCStyle(3,3);
               int offset = 3;


               esscFldTagDef fldTag = new esscFldTagDef();
               String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIDOfApp,appNo,appNo.length());
               if (packageBufFld.length() == 0)
               {
                       throw new Exception("in UnionGeneRsaPK:: UnionPutFldIntoStr for conEsscFldIDOfApp!\n");
               }
               offset += packageBufFld.length();
               packageBuf += packageBufFld;

               packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex,index,index.length());
               if (packageBufFld.length() == 0)
               {
                       throw new Exception("in UnionGeneRsaPK:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
               }
               offset += packageBufFld.length();
               packageBuf += packageBufFld;

                // pkLen goes out as decimal text, unchecked: 1024 gives length "0004" and value
                // "1024".
                String strPkLen = Integer.toString(pkLen);
               packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldLengthOfKey,strPkLen,strPkLen.length());
               if (packageBufFld.length() == 0)
               {
                       throw new Exception("in UnionGeneRsaPK:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
               }
               offset += packageBufFld.length();
               packageBuf += packageBufFld;

		 	   CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
               
               int ret = commWithEsscSvr.UnionCommWithEsscSvr("516",packageBuf,offset);
               if (ret < 0)
               {
                       throw new Exception("in UnionGeneRsaPK:: UnionCommWithEsscSvr return result < 0!");
               }

                String tmpStr = "";
                tmpStr = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldKeyValue);

                unionStr us = new unionStr();
                byte[] bcdStr = us.aschex_to_bcdhex(tmpStr);
                String pkValue = new String(bcdStr);

                return pkValue;

	}
 

	/* iMode 1 encrypts, 2 decrypts; any other mode returns null */
	public String UnionEncryptOrDecrypt(String key, String inData, int iMode) throws Exception
        {
		// Works locally, with no package or exchange. key is hex text converted to key bytes first
		// for either mode; for an unknown mode that conversion still runs before null is returned.
		unionStr us = new unionStr();
		byte[] inKey = us.aschex_to_bcdhex(key);
		
		if(iMode == 1)
		{
			// Encrypts the default-charset bytes of inData and returns the result as hex text, the
			// form mode 2 takes as input.
			byte[] outData = Union3DesAlgorithm.encryptMode(inKey, inData.getBytes());
			return us.bcdhex_to_aschex(outData);
		}
		else if(iMode == 2)
		{
			// Expects inData as hex text, converts it to bytes, decrypts them and decodes the
			// result with the default charset, the same charset mode 1 encoded with.
			byte[] data = us.aschex_to_bcdhex(inData);
			byte[] outData = Union3DesAlgorithm.decryptMode(inKey, data);
			return new String(outData);
		}
		else
		{
			return null;
		}
	}



	/**
	 * Five fields under code "518": zek1ByPk under conEsscFldZekByPK, the cipher data, the key
	 * index, zek2Name under conEsscFldKeyName and the check value. The result is
	 * conEsscFldCiperData, converted and decoded as in UnionDerivePinOffsetFromPinByIBM; the same
	 * tag carries the cipher data out and back.
	 */
	public  String UnionTransEncDataByZekName(String zek1ByPk,String checkValue,String encData,String vkIndex,String zek2Name)throws Exception
        {

                if ((zek1ByPk.length() == 0) || (encData.length() == 0) || (zek2Name.length() == 0))
                {
                        throw new Exception("in UnionTransEncDataByZekName:: parameter error!");
                }
 
		 String packageBuf = printCStyle(3,5);
                 int offset = 3;

                 esscFldTagDef fldTag = new esscFldTagDef();
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZekByPK,zek1ByPk,zek1ByPk.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldZekByPK!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;
		
                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCiperData,encData,encData.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldCiperData!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 // vkIndex, like checkValue below, is not in the first check; an empty one throws
                 // from UnionPutFldIntoStr.
                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex,vkIndex,vkIndex.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,zek2Name,zek2Name.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue,checkValue,checkValue.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

		 CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                
                 int ret = commWithEsscSvr.UnionCommWithEsscSvr("518",packageBuf,offset);
                 if (ret < 0)
                 {
                        throw new Exception("in UnionTransEncDataByZekName:: UnionCommWithEsscSvr return result < 0!");
                 }

                String tmpStr = "";
                tmpStr = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldCiperData);

                unionStr us = new unionStr();
                byte[] bcdStr = us.aschex_to_bcdhex(tmpStr);
                String cipherData = new String(bcdStr);

                return cipherData;
        }


	/**
	 * Six fields under code "295", with the result read as text from conEsscFldEncryptedPinByZPK2;
	 * zpkLen is sent as a length letter rather than a number.
	 */
	public  String UnionChangeNumPinByZpkToPinByLocalZpkUsePK(String pinBlockByZPK,String vkIndex,String zpkByPK,int zpkLen,String zpkCheckValue,String phoneNum)throws Exception
        {
                // Fixed lengths: PIN block and check value exactly 16 chars, key index exactly 2;
                // the key value and phone number need only be non-empty.
                if ((pinBlockByZPK.length() != 16) || (vkIndex.length() != 2) || (zpkByPK.length() == 0) || (zpkCheckValue.length() != 16) || (phoneNum.length() == 0))
                {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: parameter error!");
                }

                 String packageBuf = printCStyle(3,6);
                 int offset = 3;

                 esscFldTagDef fldTag = new esscFldTagDef();
                String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinBlockByZPK,pinBlockByZPK.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex,vkIndex,vkIndex.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue,zpkByPK,zpkByPK.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: UnionPutFldIntoStr for conEsscFldKeyValue!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 /* key length in hex chars maps to the key length type letter */
                 String strZpkLenType = new String();
                 switch(zpkLen)
                 {
                 	// Example: zpkLen 32 sends "X"; 24 or any other unlisted length throws before
                 	// the exchange.
                 	case 16:
                		strZpkLenType = "Z";
                        break;
                 	case 32:
                                strZpkLenType = "X";
                        break;
                 	case 48:
                                strZpkLenType = "Y";
                        break;
                 	default:
				throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: UnionPutFldIntoStr for zpkLen!\n");
                 }

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldLengthOfKey,strZpkLenType,strZpkLenType.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: UnionPutFldIntoStr for conEsscFldLengthOfKey!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue,zpkCheckValue,zpkCheckValue.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;
		 
                 // The phone number takes the account-number tag, conEsscFldAccNo, as in the other
                 // phone-number calls.
                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,phoneNum,phoneNum.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: UnionPutFldIntoStr for conEsscFldAccNo!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

		 CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                 
                 int ret = commWithEsscSvr.UnionCommWithEsscSvr("295",packageBuf,offset);
                 if (ret < 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUsePK:: UnionCommWithEsscSvr return result < 0!");
                 }

                 String pinBlockByLocalZpk = "";
 
                 pinBlockByLocalZpk = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldEncryptedPinByZPK2);
                 return pinBlockByLocalZpk;

        }

	/**
	 * Five fields under code "296". The result joins two reply fields with no separator:
	 * conEsscFldKeyCheckValue first, then conEsscFldCiperData. A caller splits them by the check
	 * value's length, which nothing here checks on the reply side.
	 */
	public  String UnionGenerateWK(String zmk1ByPK,String vkIndex,int keyLength,String phoneNum,String zmk1CheckValue)throws Exception
        {
                if ((zmk1ByPK.length() == 0) || (vkIndex.length() != 2) || (zmk1CheckValue.length() != 16) || (phoneNum.length() == 0))
                {
                        throw new Exception("in UnionGenerateWK:: parameter error!");
                }

                String packageBuf = printCStyle(3,5);
                int offset = 3;

                esscFldTagDef fldTag = new esscFldTagDef();
                String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue,zmk1ByPK,zmk1ByPK.length());
                if (packageBufFld.length() == 0)
                {
                        throw new Exception("in UnionGenerateWK:: UnionPutFldIntoStr for conEsscFldKeyValue!\n");
                }
                offset += packageBufFld.length();
                packageBuf += packageBufFld;

                packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex,vkIndex,vkIndex.length());
                if (packageBufFld.length() == 0)
                {
                        throw new Exception("in UnionGenerateWK:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
                }
                offset += packageBufFld.length();
                packageBuf += packageBufFld;

                String strKeyLengthType = new String();
                // Same mapping as in the UsePK call: 16, 32 and 48 give "Z", "X" and "Y"; any
                // other keyLength throws before sending.
                switch(keyLength)
		{
                	case 16:
                		strKeyLengthType = "Z";
                                 break;
                 	case 32:
                                strKeyLengthType = "X";
                                break;
                	case 48:
                                strKeyLengthType = "Y";
                                break;
                        default:
				throw new Exception("in UnionGenerateWK:: UnionPutFldIntoStr for zpkLen!\n");
                }

                packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldLengthOfKey,strKeyLengthType,strKeyLengthType.length());
                if (packageBufFld.length() == 0)
                {
                        throw new Exception("in UnionGenerateWK:: UnionPutFldIntoStr for conEsscFldLengthOfKey!\n");
                }
                offset += packageBufFld.length();
                packageBuf += packageBufFld;

                packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue,zmk1CheckValue,zmk1CheckValue.length());
                if (packageBufFld.length() == 0)
                {
                        throw new Exception("in UnionGenerateWK:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
                }
                offset += packageBufFld.length();
                packageBuf += packageBufFld;

                packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,phoneNum,phoneNum.length());
                if (packageBufFld.length() == 0)
                {
                        throw new Exception("in UnionGenerateWK:: UnionPutFldIntoStr for conEsscFldAccNo!\n");
                }
                offset += packageBufFld.length();
                packageBuf += packageBufFld;

		 CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);

                int ret = commWithEsscSvr.UnionCommWithEsscSvr("296",packageBuf,offset);
                if (ret < 0)
                {
                        throw new Exception("in UnionGenerateWK:: UnionCommWithEsscSvr return result < 0!");
                }
 
                String zmk2CheckValue = "";
                // Each read parses the reply from its start and throws if its tag is missing.
                zmk2CheckValue = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldKeyCheckValue);

                String zmk2ByZmk1 = "";
                zmk2ByZmk1 = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldCiperData);

                return zmk2CheckValue+zmk2ByZmk1;
        }

	/**
	 * Four fields under code "297": cipher data, zekByWk under conEsscFldZakByZmk, phone number
	 * and check value. The reply's plain data is read as binary, converted to bytes, and split by
	 * its length prefix before GBK decoding.
	 */
	public  String UnionDecryptDataByWK(String dataCiper,String phoneNum,String zekByWk,String zekCheckValue)throws Exception
        {
                // zekByWk must be exactly 32 chars and the check value exactly 16; cipher data and
                // phone number need only be non-empty.
                if ((dataCiper.length() == 0) || (zekByWk.length() != 32) || (zekCheckValue.length() != 16) || (phoneNum.length() == 0))
                {
                        throw new Exception("in UnionDecryptDataByWK:: parameter error!");
                }

                 String packageBuf = printCStyle(3,4);
                 int offset = 3;

                 esscFldTagDef fldTag = new esscFldTagDef();

                String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCiperData,dataCiper,dataCiper.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionDecryptDataByWK:: UnionPutFldIntoStr for conEsscFldCiperData!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 // zekByWk goes out under conEsscFldZakByZmk, not the conEsscFldKeyValue tag other
                 // calls use for a key carried in the request.
                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZakByZmk,zekByWk,zekByWk.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionDecryptDataByWK:: UnionPutFldIntoStr for conEsscFldZakByZmk!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,phoneNum,phoneNum.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionDecryptDataByWK:: UnionPutFldIntoStr for conEsscFldAccNo!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;


                  packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue,zekCheckValue,zekCheckValue.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionDecryptDataByWK:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

		 CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                 
                 int ret = commWithEsscSvr.UnionCommWithEsscSvr("297",packageBuf,offset);
                 if (ret < 0)
                 {
                        throw new Exception("in UnionDecryptDataByWK:: UnionCommWithEsscSvr return result < 0!");
                 }

		String tmpStr = "";
		tmpStr = UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldPlainData);

		/* plain data starts with a 4-digit length followed by GBK text */
		unionStr us = new unionStr();
		byte[] bcdStr = us.aschex_to_bcdhex(tmpStr);
		// Example: bytes "0005" followed by five bytes give dataLen 5 and those five bytes as
		// text; anything after 4 + dataLen is ignored. Fewer than 4 bytes or a dataLen past the
		// end throws IndexOutOfBoundsException, non-digit text throws NumberFormatException, and a
		// negative length such as "-001" throws NegativeArraySizeException.
		byte[] lenBuf = new byte[4];
		System.arraycopy(bcdStr,0,lenBuf,0,4);
		// ISO-8859-1 makes each byte one char, so the four digits parse the same on any platform.
		String lenStr = new String(lenBuf,"ISO-8859-1");
		int dataLen = Integer.parseInt(lenStr);
		byte[] dataBuf = new byte[dataLen];
		System.arraycopy(bcdStr,4,dataBuf,0,dataLen);
		String tmpData = new String (dataBuf,"GBK");
		return tmpData;
        }

	/**
	 * Sends only a key name, under code "298", reads conEsscFldKeyValue as text and returns what
	 * UnionPkForm builds from it with the exponent text "010001".
	 */
	public  String UnionGetPKValue(String fullName)throws Exception
        {
                if (fullName.length() == 0)
               {
                        throw new Exception("in UnionGetPKValue:: parameter error!");
               }

               String packageBuf = printCStyle(3,1);
               int offset = 3;


               esscFldTagDef fldTag = new esscFldTagDef();
               String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName,fullName,fullName.length());
               if (packageBufFld.length() == 0)
               {
                       throw new Exception("in UnionGetPKValue:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
               }
               offset += packageBufFld.length();
               packageBuf += packageBufFld;


		 	   CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
               
               int ret = commWithEsscSvr.UnionCommWithEsscSvr("298",packageBuf,offset);
               if (ret < 0)
               {
                       throw new Exception("in UnionGetPKValue:: UnionCommWithEsscSvr return result < 0!");
               }
        	   String pkMod = "";
        	   // A negative ret already threw above; a missing tag throws here.
        	   pkMod = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldKeyValue);

		   /* build the DER public key from the modulus and exponent 65537 */
		   UnionPkForm pkForm = new UnionPkForm();
           return pkForm.UnionFormDerPKWithAscHex(pkMod,"010001");
        }


	/**
	 * Five fields under code "299": a 16-char PIN block, a 32-char zpkByWK under
	 * conEsscFldKeyValue, the key length, the phone number and a 16-char check value. keyLength is
	 * sent as decimal text, unchecked, rather than mapped to a letter as in the UsePK call. The
	 * result is conEsscFldPinOffset read as text.
	 */
	public  String UnionChangeNumPinByZpkToPinByLocalZpkUseWK(String pinByZpk,String zpkByWK,int keyLength,String phoneNum,String zpkCheckValue)throws Exception
        {
                if ((pinByZpk.length() != 16) || (zpkByWK.length() != 32) || (phoneNum.length() == 0) || (zpkCheckValue.length() != 16))
                {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUseWK:: parameter error!");
                }

                 String packageBuf = printCStyle(3,5);
                 int offset = 3;

                 esscFldTagDef fldTag = new esscFldTagDef();
                String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK,pinByZpk,pinByZpk.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUseWK:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue,zpkByWK,zpkByWK.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUseWK:: UnionPutFldIntoStr for conEsscFldKeyValue!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 // Example: keyLength 32 goes out as "32", a field with length header "0002".
                 String strKeyLength = String.valueOf(keyLength);

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldLengthOfKey,strKeyLength,strKeyLength.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUseWK:: UnionPutFldIntoStr for conEsscFldLengthOfKey!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;
 
                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,phoneNum,phoneNum.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUseWK:: UnionPutFldIntoStr for conEsscFldAccNo!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

                 packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue,zpkCheckValue,zpkCheckValue.length());
                 if (packageBufFld.length() == 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUseWK:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

		 CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                 
                 int ret = commWithEsscSvr.UnionCommWithEsscSvr("299",packageBuf,offset);
                 if (ret < 0)
                 {
                        throw new Exception("in UnionChangeNumPinByZpkToPinByLocalZpkUseWK:: UnionCommWithEsscSvr return result < 0!");
                 }

                 String pinBlockByLocalZpk = "";

                 // The result is read from conEsscFldPinOffset here, not from
                 // conEsscFldEncryptedPinByZPK2 as in the UsePK call.
                 pinBlockByLocalZpk = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldPinOffset);
                 return pinBlockByLocalZpk;
        }

	/**
	 * Sends only the phone number, under conEsscFldAccNo, with code "289"; returns 0 or throws on
	 * a negative exchange return, reading no reply field.
	 */
	public  int UnionDelWKByPhoneNo(String phoneNum)throws Exception
        {
                if (phoneNum.length() == 0)
                {
                        throw new Exception("in UnionDelWKByPhoneNo:: parameter error!");
                }

                String packageBuf = printCStyle(3,1);
                int offset = 3;

                 esscFldTagDef fldTag = new esscFldTagDef();
                String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,phoneNum,phoneNum.length());
                 if (packageBufFld.length() == 0)
                 {
                    throw new Exception("in UnionDelWKByPhoneNo:: UnionPutFldIntoStr for conEsscFldAccNo!\n");
                 }
                 offset += packageBufFld.length();
                 packageBuf += packageBufFld;

		 CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);

                 int ret = commWithEsscSvr.UnionCommWithEsscSvr("289",packageBuf,offset);
                 if (ret < 0)
                 {
                    throw new Exception("in UnionDelWKByPhoneNo:: UnionCommWithEsscSvr return result < 0!");
                 }
                 return 0;
        }
	
	/**
	 * Sends phone number, a 2-char key index and pinByPk under conEsscFldPinByRsaPK with code
	 * "516", which UnionGeneRsaPK also uses with other fields, and returns
	 * conEsscFldEncryptedPinByZPK as text.
	 */
	public String UnionChangeCharPinByPkToPinBlockByLocalZpk(String phoneNum,String vkIndex,String pinByPk)throws Exception
	{
		if ((pinByPk.length() == 0) || (phoneNum.length() == 0) || (vkIndex.length() != 2))
		{
			throw new Exception("in UnionChangeCharPinByPkToPinBlockByLocalZpk:: parameter error!");
		}

		String packageBuf = printCStyle(3,3);
		int offset = 3;

		esscFldTagDef fldTag = new esscFldTagDef();
		String packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo,phoneNum,phoneNum.length());
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionChangeCharPinByPkToPinBlockByLocalZpk:: UnionPutFldIntoStr for conEsscFldAccNo!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
	
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex,vkIndex,vkIndex.length());		
		if (packageBufFld.length() == 0)
		{
			throw new Exception("in UnionChangeCharPinByPkToPinBlockByLocalZpk:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;

		// pinByPk goes out as text under conEsscFldPinByRsaPK; only its emptiness is checked.
		packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPinByRsaPK,pinByPk,pinByPk.length());
		if(packageBufFld.length() == 0)
		{
			throw new Exception("in UnionChangeCharPinByPkToPinBlockByLocalZpk:: UnionPutFldIntoStr for conEsscFldPinByRsaPK!\n");
		}
		offset += packageBufFld.length();
		packageBuf += packageBufFld;
		

		CommWithEsscSvr commWithEsscSvr = new CommWithEsscSvr(esscIp, esscPort, timeOut, gunionIDOfEsscAPI);
                
        	// A negative ret throws here; otherwise it bounds the search for the PIN block below.
        	int ret = commWithEsscSvr.UnionCommWithEsscSvr("516",packageBuf,offset);
        	if (ret < 0)
        	{
               		throw new Exception("in UnionChangeCharPinByPkToPinBlockByLocalZpk:: UnionCommWithEsscSvr return result < 0!");
        	}

		String pinBlockByLocalZpk = "";

                 	pinBlockByLocalZpk = UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage,ret,fldTag.conEsscFldEncryptedPinByZPK);
                 	return pinBlockByLocalZpk;

	}

}
