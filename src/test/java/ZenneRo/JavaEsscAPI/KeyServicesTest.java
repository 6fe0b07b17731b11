/*
 * Checks UnionAPI's key services against the stub server that StubServerBase starts once per
 * class: keys generated, read back and stored under the LMK or a ZMK, a direct HSM command, and
 * failures for bad input or no server.
 */
package ZenneRo.JavaEsscAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class KeyServicesTest extends StubServerBase
{
	@Test
	public void directHsmCommandIsAnswered() throws Exception
	{
		// The stub answers service 100 by keeping the first char, moving the second on by one and
		// adding 00, so NC becomes ND00.
		assertEquals("ND00", api.UnionDirectHsmCmd("NC", 2));
	}

	@Test
	public void generatedKeyReadsBackAndStoresUnderAnotherName() throws Exception
	{
		String[] made = api.UnionGenerateKey("test.zak");
		assertTrue(made[0].matches("[0-9A-F]{32}") && made[1].matches("[0-9A-F]{16}"));
		assertArrayEquals(made, api.UnionReadKey("test.zak"));
		// A second client with a non-ASCII id reads the same key, so such an id still gets its
		// echo back in the reply's head.
		assertArrayEquals(made, new UnionAPI("127.0.0.1", stub.getPort(), 5, "\u7f51\u94f6").UnionReadKey("test.zak"));

		assertEquals(0, api.UnionStoreKey("test.copy", made[0], made[1]));
		assertArrayEquals(made, api.UnionReadKey("test.copy"));
		assertTrue(assertThrows(Exception.class, () -> api.UnionStoreKey("test.bad", made[0], "0000000000000000"))
			.getMessage().contains("return result < 0"));
	}

	@Test
	public void keyUnderZmkStoresWithItsCheckValue() throws Exception
	{
		assertEquals(0, api.UnionGenerateKeyMerely("test.zmk"));
		assertEquals(16, api.UnionGenerateKeyByZMK("test.zmk", 0)[0].length());
		assertEquals(48, api.UnionGenerateKeyByZMK("test.zmk", 2)[0].length());
		String[] byZmk = api.UnionGenerateKeyByZMK("test.zmk", 1);
		assertEquals(0, api.UnionStoreKeyBySpecZmk("test.fromZmk", "test.zmk", byZmk[0], byZmk[1]));
		assertEquals(byZmk[1], api.UnionReadKey("test.fromZmk")[1]);
	}

	@Test
	public void unknownKeyAndSilentServerEndInExceptions() throws Exception
	{
		assertThrows(Exception.class, () -> api.UnionReadKey("no.such.key"));

		int port;
		// Opening and closing a server socket on port 0 yields a port that was free a moment ago,
		// so the connect fails and CommWithEsscSvr wraps the IOException.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		UnionAPI offline = new UnionAPI("127.0.0.1", port, 1, "tests");
		assertTrue(assertThrows(Exception.class, () -> offline.UnionGenerateKey("test.any"))
			.getMessage().startsWith("in UnionCommWithEsscSvr::"));
	}
}
