package at.ralravex.mobilecubesandroidclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests against the Cubes server stand-in of stubs/: starts it on a free port of
 * 127.0.0.1 for each test class, points the app's settings at it and runs the AsyncTasks that the
 * app starts.
 */
public abstract class CubesStandIn {
	protected Application app;
	static Process server;
	static int port;
	static Path uploads;
	static PausedExecutorService executor;

	@BeforeClass
	public static void start() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		uploads = Files.createTempDirectory(Path.of("target"), "cubes-uploads");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cubes-server/CubesServer.java",
				String.valueOf(port), "stubs/cubes-server/cubes-data.txt", uploads.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/cubes-server.log"))).start();
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The Cubes server stand-in did not start");
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Before
	public void holdTasksOfTheApp() {
		app = RuntimeEnvironment.getApplication();
		holdTasks();
	}

	static String url() {
		return "http://127.0.0.1:" + port;
	}

	/** Saves the settings of the given user, pointed at the stand-in. */
	static void login(String user, String password) {
		MobileCubesSettings settings = new MobileCubesSettings();
		settings.UserName = user;
		settings.Password = password;
		settings.Url = url();
		settings.Save(RuntimeEnvironment.getApplication());
	}

	/** From here on the app's AsyncTasks wait for runTasks. */
	static void holdTasks() {
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Runs the waiting AsyncTasks and what they post to the main thread. */
	static void runTasks() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** anna uploads a file to her favourite 10 for bernd (ID 2), so that bernd gets a notification. */
	static void notifyBernd(String filename) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url() + "/upload?user=anna&password=anna123&parent=10&receiver=2&filename=" + filename).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(1);
		connection.getInputStream().close();
	}
}
