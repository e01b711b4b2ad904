/*
 * Runs melnonix.MelnoNix through ModLoader against a local HTTP server that serves a temporary
 * folder holding ctb_info.json (last_update "2") and "Call to Battle 3.jar". setUp clears mods and
 * ctb_status.json in the working directory, starts the server and points the melnonix.update_url
 * property at it. Each test then checks which jar bytes end up under mods and what ctb_status.json
 * holds.
 */
package melnonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.ModLoader;
import standin.UpdateServer;

// Runs in target/game, the game folder, against the stand-in update server serving a temporary folder.
public class MelnoNixTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private HttpServer server;
	private File servedJar;

	@Before
	public void setUp() throws IOException {
		// Relative paths resolve against the working directory, so this wipes any jars left by a
		// previous test.
		delete(new File("mods"));
		new File("ctb_status.json").delete();
		write(served.newFile("ctb_info.json"), "{\"last_update\":\"2\"}");
		servedJar = served.newFile("Call to Battle 3.jar");
		ctbJar(servedJar, "v3");
		// Port 0 lets the system pick a free port; the property below can only be built after
		// start, once the real port is known.
		server = UpdateServer.start(0, served.getRoot());
		System.setProperty("melnonix.update_url", "http://localhost:" + server.getAddress().getPort() + "/");
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the port and handler before the next test starts a new
		// server.
		server.stop(0);
	}

	@Test
	public void installsCallToBattleIntoAnEmptyGameFolder() throws Exception {
		ModLoader.main(new String[] { "melnonix.MelnoNix" });
		// An empty game folder gets the served jar under the name "Call to Battle 2.jar", and the
		// status file becomes a byte-for-byte copy of ctb_info.json.
		assertArrayEquals(read(servedJar), read(new File("mods/Call to Battle 2.jar")));
		assertEquals("{\"last_update\":\"2\"}", new String(read(new File("ctb_status.json")), StandardCharsets.UTF_8));
	}

	@Test
	public void replacesTheFoundJarOnlyWhenTheOnlineUpdateIsNewer() throws Exception {
		File jar = new File("mods/1.12.2/ctb.jar");
		jar.getParentFile().mkdirs();
		ctbJar(jar, "v2");
		byte[] local = read(jar);
		// A local status equal to the online "2" must leave the jar found in the nested
		// mods/1.12.2 folder untouched and add no new jar.
		write(new File("ctb_status.json"), "{\"last_update\":\"2\"}");
		ModLoader.main(new String[] { "melnonix.MelnoNix" });
		assertArrayEquals(local, read(jar));
		assertFalse(new File("mods/Call to Battle 2.jar").exists());

		// Status "1" is older than the online "2", so the same nested jar is overwritten in place.
		write(new File("ctb_status.json"), "{\"last_update\":\"1\"}");
		ModLoader.main(new String[] { "melnonix.MelnoNix" });
		assertArrayEquals(read(servedJar), read(jar));
	}

	@Test
	public void failedDownloadIsPrintedNotThrownAndRetried() throws Exception {
		File jar = new File("mods/ctb.jar");
		jar.getParentFile().mkdirs();
		ctbJar(jar, "v2");
		write(new File("ctb_status.json"), "{\"last_update\":\"1\"}");
		File later = new File(served.getRoot(), "later.jar");
		// With the jar renamed, the server answers 404, and the run below must return without
		// throwing for the test to go on.
		servedJar.renameTo(later);
		ModLoader.main(new String[] { "melnonix.MelnoNix" });
		later.renameTo(servedJar);
		ModLoader.main(new String[] { "melnonix.MelnoNix" });
		// The second run still replaces the jar, so the failed run left nothing that stops a
		// retry.
		assertArrayEquals(read(servedJar), read(jar));
	}

	/**
	 * The entry name ("v2" or "v3") is the only difference between jars, which lets
	 * assertArrayEquals tell the local and served jars apart.
	 */
	private static void ctbJar(File file, String entry) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("ctb/"));
		zip.putNextEntry(new ZipEntry("ctb/" + entry));
		zip.close();
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * listFiles gives null for a plain file or a missing path, so one call deletes files, whole
	 * folders, or nothing.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
