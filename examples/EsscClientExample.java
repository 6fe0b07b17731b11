/*
 * Generates a key on an ESSC server and reads it back. Run it against the stand-in with
 *     java -cp target/classes examples/EsscClientExample.java 127.0.0.1 PORT
 */
import ZenneRo.JavaEsscAPI.UnionAPI;

public class EsscClientExample
{
	public static void main(String[] args) throws Exception
	{
		UnionAPI api = new UnionAPI(args[0], Integer.parseInt(args[1]), 5, "example");

		String[] made = api.UnionGenerateKey("example.zak");
		System.out.println("generated: key under LMK " + made[0] + ", check value " + made[1]);

		String[] read = api.UnionReadKey("example.zak");
		System.out.println("read back: key under LMK " + read[0] + ", check value " + read[1]);
	}
}
