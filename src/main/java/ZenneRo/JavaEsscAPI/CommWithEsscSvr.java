package ZenneRo.JavaEsscAPI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client side of the ESSC frame: one TCP connection per call. A message is a 2-byte big-endian
 * length of the rest, then the rest. A request's rest is the 2-digit length of the API id, the id,
 * the 3-char service code, "1" and the package; a reply's rest echoes the id and the service code,
 * then "0", a 6-char signed response code and, when that code is not negative, the reply package.
 */
public class CommWithEsscSvr
{
	/* the reply package of the last call, one char a byte */
	public String returnPackage;

	private String ip;
	private int port;
	private int timeOut;
	private String gunionIDOfEsscAPI;

	/* timeOut is in seconds, for both the connect and each read; 0 waits without limit */
	public CommWithEsscSvr(String ip, int port, int timeOut, String gunionIDOfEsscAPI)
	{
		this.ip = ip;
		this.port = port;
		this.timeOut = timeOut;
		this.gunionIDOfEsscAPI = gunionIDOfEsscAPI;
		this.returnPackage = "";
	}

	/* sends the first lenOfPackage bytes of packageBuf, a package of one char a byte */
	public int UnionCommWithEsscSvr(String serviceCode, String packageBuf, int lenOfPackage) throws Exception
	{
		return UnionBitCommWithEsscSvr(serviceCode, packageBuf.getBytes("ISO-8859-1"), lenOfPackage);
	}

	/* returns the negative response code, or the reply package's length in bytes */
	public int UnionBitCommWithEsscSvr(String serviceCode, byte[] packageBuf, int lenOfPackage) throws Exception
	{
		/* the id goes out as its default-charset bytes */
		byte[] id = gunionIDOfEsscAPI.getBytes();
		if ((serviceCode.length() != 3) || (id.length > 99) || (lenOfPackage < 0) || (lenOfPackage > packageBuf.length))
		{
			throw new Exception("in UnionCommWithEsscSvr:: parameter error!");
		}
		String head = (id.length < 10 ? "0" : "") + id.length + new String(id, "ISO-8859-1") + serviceCode + "1";
		byte[] request = new byte[head.length() + lenOfPackage];
		System.arraycopy(head.getBytes("ISO-8859-1"), 0, request, 0, head.length());
		System.arraycopy(packageBuf, 0, request, head.length(), lenOfPackage);
		if (request.length > 0xFFFF)
		{
			throw new Exception("in UnionCommWithEsscSvr:: request of " + request.length + " bytes is too long!");
		}

		byte[] reply;
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(ip, port), timeOut * 1000);
			socket.setSoTimeout(timeOut * 1000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(request.length);
			out.write(request);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			reply = new byte[in.readUnsignedShort()];
			in.readFully(reply);
		}
		catch (IOException e)
		{
			throw new Exception("in UnionCommWithEsscSvr:: " + ip + ":" + port + " " + e);
		}
		finally
		{
			socket.close();
		}

		String text = new String(reply, "ISO-8859-1");
		String expected = head.substring(0, head.length() - 1) + "0";
		if (!text.startsWith(expected) || (text.length() < expected.length() + 6))
		{
			throw new Exception("in UnionCommWithEsscSvr:: malformed reply for service " + serviceCode + "!");
		}
		int code;
		try
		{
			code = Integer.parseInt(text.substring(expected.length(), expected.length() + 6));
		}
		catch (NumberFormatException e)
		{
			throw new Exception("in UnionCommWithEsscSvr:: malformed response code for service " + serviceCode + "!");
		}
		if (code < 0)
		{
			return code;
		}
		returnPackage = text.substring(expected.length() + 6);
		return returnPackage.length();
	}
}
