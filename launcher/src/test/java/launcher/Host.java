package launcher;

import java.io.File;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** One program start (the launcher on the example) shared by the tests of this JVM. */
public class Host {
	/**
	 * There is one launcher per JVM, started by the first get and stopped by the shutdown hook.
	 */
	private static Launcher launcher;

	/**
	 * This is synchronized so that tests on parallel threads cannot start two launchers.
	 */
	public static synchronized Launcher get() throws Throwable {
		if (launcher == null) {
			launcher = new Launcher(new File("../example/ds"));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					launcher.stop();
				} catch (Exception e) {
					// the JVM is ending
				}
			}));
		}
		return launcher;
	}

	/** Runs one launcher input line and reads its answer as JSON. */
	public static JsonNode call(String line) throws Throwable {
		String answer = get().call(line);
		// The launcher reports a failure as a line starting with "ERROR", and that becomes a test
		// failure here.
		if (answer.startsWith("ERROR")) throw new AssertionError(answer);
		return new ObjectMapper().readTree(answer);
	}

	/** One operation in a queue: handleRequest with {"operations":[op]}, giving the first response. */
	public static JsonNode op(String ds, String type, String rest) throws Throwable {
		// rest follows operationConfig, so it may carry criteria or values but no operationConfig
		// keys; null adds nothing.
		return call("handleRequest {\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\",\"operation\":\"" + type
				+ "\",\"operationConfig\":{\"dataSource\":\"" + ds + "\",\"operationType\":\"" + type + "\"}"
				+ (rest == null ? "" : "," + rest) + "}]}").get(0);
	}
}
