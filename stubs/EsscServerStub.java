/*
 * Stand-in for the ESSC server, for tests and tries only: it is not the real server and fronts no
 * hardware security module. It speaks the ESSC frame on 127.0.0.1, keeps its keys in memory and
 * computes every reply from the request with the JDK's crypto. Start it with
 *     java -cp target/classes stubs/EsscServerStub.java PORT
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ZenneRo.JavaEsscAPI.UnionAPI;
import ZenneRo.JavaEsscAPI.esscFldTagDef;
import ZenneRo.JavaEsscAPI.unionStr;

public class EsscServerStub
{
	static final int UNKNOWN_NAME = -10;
	static final int BAD_CHECK_VALUE = -20;
	static final int VERIFY_FAILED = -30;
	static final int BAD_REQUEST = -40;

	/* ends a request with a negative response code */
	static class Refusal extends Exception
	{
		final int code;

		Refusal(int code, String why)
		{
			super(why);
			this.code = code;
		}
	}

	/* the fields of one request, read with UnionAPI's own codec */
	class Request
	{
		final String data;
		final int len;

		Request(String data, int len)
		{
			this.data = data;
			this.len = len;
		}

		String text(int fldTag) throws Exception
		{
			return codec.UnionReadSpecFldFromStr(data, len, fldTag);
		}

		byte[] hex(int fldTag) throws Exception
		{
			return us.aschex_to_bcdhex(text(fldTag));
		}

		/* a field's bytes as they came over the wire */
		byte[] bytes(int fldTag) throws Exception
		{
			return text(fldTag).getBytes();
		}

		/* a binary field that goes last in its request */
		byte[] raw(int fldTag) throws Exception
		{
			return us.aschex_to_bcdhex(codec.UnionBitReadSpecFldFromStr(data, len, fldTag));
		}

		boolean has(int fldTag)
		{
			try
			{
				text(fldTag);
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}

	/* the fields of one reply, written with UnionAPI's own codec */
	class Reply
	{
		private final List<byte[]> fields = new ArrayList<byte[]>();

		Reply text(int fldTag, String value) throws Exception
		{
			fields.add(codec.UnionPutFldIntoStr(fldTag, value, value.length()).getBytes("ISO-8859-1"));
			return this;
		}

		Reply raw(int fldTag, byte[] value) throws Exception
		{
			fields.add(codec.UnionBitPutFldIntoStr(fldTag, value, value.length));
			return this;
		}

		byte[] toBytes() throws Exception
		{
			byte[] result = codec.printCStyle(3, fields.size()).getBytes("ISO-8859-1");
			for (byte[] field : fields)
			{
				result = codec.bytePlusByte(result, field);
			}
			return result;
		}
	}

	private final UnionAPI codec = new UnionAPI();
	private final esscFldTagDef tag = new esscFldTagDef();
	private final unionStr us = new unionStr();
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;

	private final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private final byte[] lmk = randomBytes(16);
	private final Map<String, KeyPair> pairs = new HashMap<String, KeyPair>();
	private final Map<String, byte[]> workingKeys = new HashMap<String, byte[]>();

	public static void main(String[] args) throws Exception
	{
		EsscServerStub stub = new EsscServerStub(Integer.parseInt(args[0]));
		System.out.println("ESSC stand-in listening on 127.0.0.1:" + stub.getPort());
		stub.serve();
	}

	/* port 0 takes a free port */
	public EsscServerStub(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		keys.put("local.zpk", randomBytes(16));
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/* serves in a background thread until close() */
	public EsscServerStub start()
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				serve();
			}
		});
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() throws IOException
	{
		server.close();
	}

	/* one connection at a time, until the server socket is closed */
	public void serve()
	{
		while (!server.isClosed())
		{
			try (Socket socket = server.accept())
			{
				answer(socket);
			}
			catch (Exception e)
			{
				if (!server.isClosed())
				{
					System.err.println("ESSC stand-in: " + e);
				}
			}
		}
	}

	private void answer(Socket socket) throws Exception
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] request = new byte[in.readUnsignedShort()];
		in.readFully(request);
		String text = new String(request, "ISO-8859-1");
		int idLen = Integer.parseInt(text.substring(0, 2));
		String head = text.substring(0, 2 + idLen + 3);
		String serviceCode = head.substring(2 + idLen);
		if (text.charAt(head.length()) != '1')
		{
			throw new Exception("not a request: " + text);
		}
		String pkg = text.substring(head.length() + 1);

		int code = 0;
		byte[] body = new byte[0];
		try
		{
			body = serve(serviceCode, new Request(pkg, pkg.length())).toBytes();
		}
		catch (Refusal e)
		{
			code = e.code;
		}
		catch (Exception e)
		{
			code = BAD_REQUEST;
		}
		String status = (code < 0) ? "-" + codec.printCStyle(5, -code) : codec.printCStyle(6, code);
		byte[] reply = codec.bytePlusByte((head + "0" + status).getBytes("ISO-8859-1"), body);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeShort(reply.length);
		out.write(reply);
		out.flush();
	}

	private Reply serve(String serviceCode, Request r) throws Exception
	{
		Reply reply = new Reply();
		switch (serviceCode)
		{
			case "100":
			{
				String cmd = r.text(tag.conEsscFldDirectHsmCmdReq);
				return reply.text(tag.conEsscFldDirectHsmCmdRes, cmd.substring(0, 1) + (char) (cmd.charAt(1) + 1) + "00");
			}
			case "281":
				return keyFields(reply, lmk, newKey(r.text(tag.conEsscFldKeyName)));
			case "282":
				return keyFields(reply, lmk, key(r.text(tag.conEsscFldKeyName)));
			case "283":
				keys.put(r.text(tag.conEsscFldKeyName), checked(lmk, r));
				return reply;
			case "284":
			{
				byte[] zmk = key(r.text(tag.conEsscFldZMKName));
				int bits = Integer.parseInt(r.text(tag.conEsscFldKeyLenFlag));
				if ((bits != 64) && (bits != 128) && (bits != 192))
				{
					throw new Refusal(BAD_REQUEST, "key length " + bits);
				}
				return keyFields(reply, zmk, randomBytes(bits / 8));
			}
			case "285":
				newKey(r.text(tag.conEsscFldKeyName));
				return reply;
			case "286":
				keys.put(r.text(tag.conEsscFldKeyName), checked(key(r.text(tag.conEsscFldZMKName)), r));
				return reply;
			case "302":
			case "335":
				return reply.text(tag.conEsscFldMac, mac(key(r.text(tag.conEsscFldKeyName)), r.text(tag.conEsscFldMacData)));
			case "332":
			case "336":
				return verified(reply, mac(key(r.text(tag.conEsscFldKeyName)), r.text(tag.conEsscFldMacData)), r.text(tag.conEsscFldMac));
			case "337":
			{
				byte[] macKey = des3(Cipher.DECRYPT_MODE, key(r.text(tag.conEsscFldZMKName)), r.hex(tag.conEsscFldKeyValue), null);
				return reply.text(tag.conEsscFldMac, mac(macKey, r.text(tag.conEsscFldMacData)));
			}
			case "501":
				return reply.text(tag.conEsscFldVisaCVV, cvv(r));
			case "502":
				return verified(reply, cvv(r), r.text(tag.conEsscFldVisaCVV));
			case "301":
				return translated(reply, r, tag.conEsscFldAccNo, tag.conEsscFldAccNo);
			case "510":
				if (!r.text(tag.conEsscFldAlgorithm01Mode).equals("01") || !r.text(tag.conEsscFldAlgorithm02Mode).equals("01"))
				{
					throw new Refusal(BAD_REQUEST, "unknown PIN block format");
				}
				/* then as 310 */
			case "310":
				return translated(reply, r, tag.conEsscFldAccNo1, tag.conEsscFldAccNo2);
			case "433":
				return reply.text(tag.conEsscFldEncryptedPinByZPK, pinBlock(key(r.text(tag.conEsscFldKeyName)), r.text(tag.conEsscFldPlainPin), r.text(tag.conEsscFldAccNo)));
			case "431":
				return reply.text(tag.conEsscFldEncryptedPinByLMK0203, pinBlock(lmk, r.text(tag.conEsscFldPlainPin), r.text(tag.conEsscFldAccNo)));
			case "401":
			{
				int length = Integer.parseInt(r.text(tag.conEsscFldForPinLength));
				if ((length < 4) || (length > 12))
				{
					throw new Refusal(BAD_REQUEST, "PIN length " + length);
				}
				String pin = "";
				while (pin.length() < length)
				{
					pin += random.nextInt(10);
				}
				return reply.text(tag.conEsscFldEncryptedPinByLMK0203, pinBlock(lmk, pin, r.text(tag.conEsscFldAccNo)));
			}
			case "306":
				return reply.text(tag.conEsscFldEncryptedPinByLMK0203, pinBlock(lmk, pinByZpk(r, tag.conEsscFldKeyName), r.text(tag.conEsscFldAccNo)));
			case "465":
				return verified(reply, pinByZpk(r, tag.conEsscFldKeyName), readPin(lmk, r.text(tag.conEsscFldEncryptedPinByLMK0203), r.text(tag.conEsscFldAccNo)));
			case "303":
				return reply.text(tag.conEsscFldVisaPVV, pvv(r));
			case "304":
				return verified(reply, pvv(r), r.text(tag.conEsscFldVisaPVV));
			case "404":
				return reply.text(tag.conEsscFldIBMPinOffset, pinOffset(r, tag.conEsscFldFirstWKName, tag.conEsscFldSecondWKName));
			case "461":
				return verified(reply, pinOffset(r, tag.conEsscFldFirstWKName, tag.conEsscFldSecondWKName), r.text(tag.conEsscFldIBMPinOffset));
			case "520":
				return reply.text(tag.conEsscFldPinOffset, pinOffset(r, tag.conEsscFldKeyName, tag.conEsscFldPVKName));
			case "134":
				if (r.has(tag.conEsscFldAlgorithmMode))
				{
					byte[] sign = sign(r.text(tag.conEsscFldIDOfApp), hashAlgorithm(r), r.bytes(tag.conEsscFldSignData));
					return reply.raw(tag.conEsscFldSign, sign);
				}
				return reply.text(tag.conEsscFldSign, us.bcdhex_to_aschex(sign(r.text(tag.conEsscFldIDOfApp), "SHA1withRSA", r.bytes(tag.conEsscFldSignData))));
			case "133":
			{
				boolean raw = r.has(tag.conEsscFldAlgorithmMode);
				Signature verifier = Signature.getInstance(raw ? hashAlgorithm(r) : "SHA1withRSA");
				verifier.initVerify(pair(r.text(tag.conEsscFldKeyName)).getPublic());
				verifier.update(r.bytes(tag.conEsscFldSignData));
				if (!verifier.verify(raw ? r.raw(tag.conEsscFldSign) : r.hex(tag.conEsscFldSign)))
				{
					throw new Refusal(VERIFY_FAILED, "signature");
				}
				return reply;
			}
			case "516":
				if (!r.has(tag.conEsscFldIDOfApp))
				{
					String pin = new String(byPk(r, tag.conEsscFldPinByRsaPK), "ISO-8859-1");
					return reply.text(tag.conEsscFldEncryptedPinByZPK, localPinBlock(pin, r));
				}
				pairs.put(r.text(tag.conEsscFldKeyIndex), newPair(Integer.parseInt(r.text(tag.conEsscFldLengthOfKey))));
				/* then as 517 */
			case "517":
				return reply.text(tag.conEsscFldKeyValue, us.bcdhex_to_aschex(pair(r.text(tag.conEsscFldKeyIndex)).getPublic().getEncoded()));
			case "298":
			{
				byte[] modulus = ((RSAPublicKey) pair(r.text(tag.conEsscFldKeyName)).getPublic()).getModulus().toByteArray();
				if (modulus[0] == 0)
				{
					modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
				}
				return reply.text(tag.conEsscFldKeyValue, us.bcdhex_to_aschex(modulus));
			}
			case "703":
			{
				byte[] padded = zeroPadded(r.bytes(tag.conEsscFldPlainData));
				return reply.raw(tag.conEsscFldCiperData, des3(Cipher.ENCRYPT_MODE, key(r.text(tag.conEsscFldKeyName)), padded, r.hex(tag.conEsscFldIV)));
			}
			case "704":
				return reply.raw(tag.conEsscFldPlainData, des3(Cipher.DECRYPT_MODE, key(r.text(tag.conEsscFldKeyName)), r.hex(tag.conEsscFldCiperData), r.hex(tag.conEsscFldIV)));
			case "518":
			{
				byte[] zek1 = checkedByPk(r, tag.conEsscFldZekByPK);
				byte[] data = des3(Cipher.DECRYPT_MODE, zek1, r.hex(tag.conEsscFldCiperData), null);
				return reply.text(tag.conEsscFldCiperData, us.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, key(r.text(tag.conEsscFldKeyName)), data, null)));
			}
			case "295":
				return reply.text(tag.conEsscFldEncryptedPinByZPK2, toLocalZpk(checkedByPk(r, tag.conEsscFldKeyValue), r));
			case "296":
			{
				byte[] zmk = checkedByPk(r, tag.conEsscFldKeyValue);
				String kind = r.text(tag.conEsscFldLengthOfKey);
				int length = (kind.length() == 1) ? 8 * ("ZXY".indexOf(kind) + 1) : 0;
				if (length == 0)
				{
					throw new Refusal(BAD_REQUEST, "key length " + kind);
				}
				byte[] wk = randomBytes(length);
				workingKeys.put(r.text(tag.conEsscFldAccNo), wk);
				return reply.text(tag.conEsscFldKeyCheckValue, checkValue(wk)).text(tag.conEsscFldCiperData, under(zmk, wk));
			}
			case "297":
			{
				byte[] zek = byWorkingKey(r, tag.conEsscFldZakByZmk);
				return reply.raw(tag.conEsscFldPlainData, des3(Cipher.DECRYPT_MODE, zek, r.hex(tag.conEsscFldCiperData), null));
			}
			case "299":
				return reply.text(tag.conEsscFldPinOffset, toLocalZpk(byWorkingKey(r, tag.conEsscFldKeyValue), r));
			case "289":
				if (workingKeys.remove(r.text(tag.conEsscFldAccNo)) == null)
				{
					throw new Refusal(UNKNOWN_NAME, "no working key");
				}
				return reply;
			default:
				throw new Refusal(BAD_REQUEST, "unknown service " + serviceCode);
		}
	}

	/* the RSA key pair of a name; a name used for the first time gets a new 1024-bit pair */
	private KeyPair pair(String name) throws Exception
	{
		if (!pairs.containsKey(name))
		{
			pairs.put(name, newPair(1024));
		}
		return pairs.get(name);
	}

	/* public exponent 65537 */
	private KeyPair newPair(int bits) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), random);
		return generator.generateKeyPair();
	}

	/* a field encrypted with the public key of the pair at KeyIndex, decrypted with its private key */
	private byte[] byPk(Request r, int fldTag) throws Exception
	{
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pair(r.text(tag.conEsscFldKeyIndex)).getPrivate());
		return rsa.doFinal(r.hex(fldTag));
	}

	/* a key sent by PK, kept only when it matches the KeyCheckValue field */
	private byte[] checkedByPk(Request r, int fldTag) throws Exception
	{
		byte[] key = byPk(r, fldTag);
		requireCheckValue(key, r.text(tag.conEsscFldKeyCheckValue));
		return key;
	}

	/* a key sent under the phone's working key, kept only when it matches the KeyCheckValue field */
	private byte[] byWorkingKey(Request r, int fldTag) throws Exception
	{
		byte[] wk = workingKeys.get(r.text(tag.conEsscFldAccNo));
		if (wk == null)
		{
			throw new Refusal(UNKNOWN_NAME, "no working key");
		}
		byte[] key = des3(Cipher.DECRYPT_MODE, wk, r.hex(fldTag), null);
		requireCheckValue(key, r.text(tag.conEsscFldKeyCheckValue));
		return key;
	}

	/* the PIN read under zpk with the phone number, re-blocked under local.zpk */
	private String toLocalZpk(byte[] zpk, Request r) throws Exception
	{
		return localPinBlock(readPin(zpk, r.text(tag.conEsscFldEncryptedPinByZPK), r.text(tag.conEsscFldAccNo)), r);
	}

	/* the PIN's block with the phone number, under local.zpk */
	private String localPinBlock(String pin, Request r) throws Exception
	{
		return pinBlock(key("local.zpk"), pin, r.text(tag.conEsscFldAccNo));
	}

	/* AlgorithmMode 01 is SHA-1, 02 SHA-256 */
	private String hashAlgorithm(Request r) throws Exception
	{
		String mode = r.text(tag.conEsscFldAlgorithmMode);
		if (mode.equals("01"))
		{
			return "SHA1withRSA";
		}
		if (mode.equals("02"))
		{
			return "SHA256withRSA";
		}
		throw new Refusal(BAD_REQUEST, "AlgorithmMode " + mode);
	}

	private byte[] sign(String name, String algorithm, byte[] data) throws Exception
	{
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(pair(name).getPrivate());
		signer.update(data);
		return signer.sign();
	}

	/* KeyValue: the key under kek; KeyCheckValue: its check value */
	private Reply keyFields(Reply reply, byte[] kek, byte[] key) throws Exception
	{
		return reply.text(tag.conEsscFldKeyValue, under(kek, key)).text(tag.conEsscFldKeyCheckValue, checkValue(key));
	}

	/* EncryptedPinByZPK2: the PIN read under the first key with one account, re-blocked under the second with another */
	private Reply translated(Reply reply, Request r, int fromAccTag, int toAccTag) throws Exception
	{
		String pin = readPin(key(r.text(tag.conEsscFldFirstWKName)), r.text(tag.conEsscFldEncryptedPinByZPK1), r.text(fromAccTag));
		return reply.text(tag.conEsscFldEncryptedPinByZPK2, pinBlock(key(r.text(tag.conEsscFldSecondWKName)), pin, r.text(toAccTag)));
	}

	/* an empty reply when the computed value equals the one sent */
	private Reply verified(Reply reply, String computed, String sent) throws Refusal
	{
		if (!computed.equalsIgnoreCase(sent))
		{
			throw new Refusal(VERIFY_FAILED, "verification");
		}
		return reply;
	}

	private String cvv(Request r) throws Exception
	{
		String text = r.text(tag.conEsscFldAccNo) + r.text(tag.conEsscFldCardPeriod) + r.text(tag.conEsscFldServiceID);
		return digits(key(r.text(tag.conEsscFldKeyName)), text, 3);
	}

	/* the PIN of the EncryptedPinByZPK field, read under the key named in the keyNameTag field */
	private String pinByZpk(Request r, int keyNameTag) throws Exception
	{
		return readPin(key(r.text(keyNameTag)), r.text(tag.conEsscFldEncryptedPinByZPK), r.text(tag.conEsscFldAccNo));
	}

	private String pvv(Request r) throws Exception
	{
		String pin = pinByZpk(r, tag.conEsscFldFirstWKName);
		return digits(key(r.text(tag.conEsscFldSecondWKName)), r.text(tag.conEsscFldAccNo) + pin, 4);
	}

	/* each offset digit is the PIN digit less the natural PIN digit, mod 10 */
	private String pinOffset(Request r, int zpkTag, int pvkTag) throws Exception
	{
		String pin = pinByZpk(r, zpkTag);
		String natural = digits(key(r.text(pvkTag)), r.text(tag.conEsscFldAccNo), pin.length());
		String offset = "";
		for (int i = 0; i < pin.length(); i++)
		{
			offset += (pin.charAt(i) - natural.charAt(i) + 10) % 10;
		}
		return offset;
	}

	/* 3DES-CBC with a zero IV over the text's bytes, zero-padded to a multiple of 8; the last block */
	private String mac(byte[] key, String text) throws Exception
	{
		byte[] cipher = des3(Cipher.ENCRYPT_MODE, key, zeroPadded(text.getBytes()), new byte[8]);
		return us.bcdhex_to_aschex(cipher).substring(cipher.length * 2 - 16);
	}

	private byte[] zeroPadded(byte[] data)
	{
		return Arrays.copyOf(data, (data.length + 7) / 8 * 8);
	}

	/* the MAC's digits 0-9 in order, then its letters A-F as 0-5; the first n */
	private String digits(byte[] key, String text, int n) throws Exception
	{
		String mac = mac(key, text);
		String result = mac.replaceAll("[A-F]", "");
		for (char c : mac.replaceAll("[0-9]", "").toCharArray())
		{
			result += (char) (c - 'A' + '0');
		}
		return result.substring(0, n);
	}

	/* 0000 and the 12 account digits left of the last one, zero-padded on the left */
	private String accountField(String accNo)
	{
		String digits = accNo.substring(0, accNo.length() - 1);
		digits = digits.substring(Math.max(0, digits.length() - 12));
		return codec.printCStyle(16, 0).substring(digits.length()) + digits;
	}

	/* ISO format 0 PIN block of pin and accNo, under key, as 16 hex chars */
	private String pinBlock(byte[] key, String pin, String accNo) throws Exception
	{
		if (!pin.matches("[0-9]{4,12}"))
		{
			throw new Refusal(BAD_REQUEST, "PIN of " + pin.length() + " chars");
		}
		String clear = "0" + Integer.toHexString(pin.length()).toUpperCase() + pin + "FFFFFFFFFFFFFF";
		byte[] block = xor(us.aschex_to_bcdhex(clear.substring(0, 16)), us.aschex_to_bcdhex(accountField(accNo)));
		return us.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, key, block, null));
	}

	/* the PIN of an ISO format 0 block under key; a block that does not decode is a bad request */
	private String readPin(byte[] key, String blockHex, String accNo) throws Exception
	{
		byte[] block = des3(Cipher.DECRYPT_MODE, key, us.aschex_to_bcdhex(blockHex), null);
		String clear = us.bcdhex_to_aschex(xor(block, us.aschex_to_bcdhex(accountField(accNo))));
		int length = Character.digit(clear.charAt(1), 16);
		if ((clear.charAt(0) != '0') || (length < 4) || (length > 12)
			|| !clear.substring(2).matches("[0-9]{" + length + "}F{" + (14 - length) + "}"))
		{
			throw new Refusal(BAD_REQUEST, "PIN block does not decode");
		}
		return clear.substring(2, 2 + length);
	}

	private byte[] xor(byte[] a, byte[] b) throws Refusal
	{
		if (a.length != b.length)
		{
			throw new Refusal(BAD_REQUEST, "block of " + a.length + " bytes");
		}
		byte[] result = new byte[a.length];
		for (int i = 0; i < a.length; i++)
		{
			result[i] = (byte) (a[i] ^ b[i]);
		}
		return result;
	}

	/* the KeyValue field decrypted with kek, kept only when it matches the KeyCheckValue field */
	private byte[] checked(byte[] kek, Request r) throws Exception
	{
		byte[] key = des3(Cipher.DECRYPT_MODE, kek, r.hex(tag.conEsscFldKeyValue), null);
		requireCheckValue(key, r.text(tag.conEsscFldKeyCheckValue));
		return key;
	}

	private void requireCheckValue(byte[] key, String expected) throws Exception
	{
		if (!checkValue(key).equalsIgnoreCase(expected))
		{
			throw new Refusal(BAD_CHECK_VALUE, "check value");
		}
	}

	private byte[] newKey(String name)
	{
		byte[] key = randomBytes(16);
		keys.put(name, key);
		return key;
	}

	private byte[] key(String name) throws Refusal
	{
		byte[] key = keys.get(name);
		if (key == null)
		{
			throw new Refusal(UNKNOWN_NAME, "unknown key " + name);
		}
		return key;
	}

	private byte[] randomBytes(int n)
	{
		byte[] result = new byte[n];
		random.nextBytes(result);
		return result;
	}

	/* 3DES with no padding: 8-byte keys as K1K1K1, 16-byte ones as K1K2K1; CBC when iv is given */
	private byte[] des3(int mode, byte[] key, byte[] data, byte[] iv) throws Exception
	{
		if ((key.length != 8) && (key.length != 16) && (key.length != 24))
		{
			throw new Refusal(BAD_REQUEST, "key of " + key.length + " bytes");
		}
		byte[] full = new byte[24];
		for (int i = 0; i < 24; i++)
		{
			full[i] = key[i % key.length];
		}
		Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
		if (iv == null)
		{
			cipher.init(mode, new SecretKeySpec(full, "DESede"));
		}
		else
		{
			cipher.init(mode, new SecretKeySpec(full, "DESede"), new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	/* "key under K": hex of 3DES-ECB(K, key) */
	private String under(byte[] kek, byte[] key) throws Exception
	{
		return us.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, kek, key, null));
	}

	/* the first 8 bytes of 3DES-ECB(key, 8 zero bytes), as 16 hex chars */
	private String checkValue(byte[] key) throws Exception
	{
		return us.bcdhex_to_aschex(des3(Cipher.ENCRYPT_MODE, key, new byte[8], null));
	}
}
