package ZenneRo.JavaEsscAPI;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.EsscServerStub;

/* starts the stand-in ESSC server on a free port and points a UnionAPI at it */
public abstract class StubServerBase
{
	protected static EsscServerStub stub;
	protected static UnionAPI api;

	@BeforeClass
	public static void startStub() throws Exception
	{
		stub = new EsscServerStub(0).start();
		api = new UnionAPI("127.0.0.1", stub.getPort(), 5, "tests");
	}

	@AfterClass
	public static void stopStub() throws Exception
	{
		stub.close();
	}
}
