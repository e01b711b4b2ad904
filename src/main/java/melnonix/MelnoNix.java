/*
 * Checks, while the mod is being constructed, whether the Call to Battle jar exists and is
 * current, and downloads it when it is not. It scans the mods folders for a zip or jar holding a
 * ctb entry, then compares a locally stored timestamp file with one fetched online. When an update
 * is needed it downloads the jar to a .part file and moves that over the target. It then saves the
 * online timestamp so the next start compares against it. Any exception ends the attempt and is
 * only reported, so the game keeps loading.
 */
package melnonix;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLConstructionEvent;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;

@Mod(modid = MelnoNix.MODID, name = "Call to Battle Auto Updater", version = "1.0", acceptableRemoteVersions = "*", acceptedMinecraftVersions = "[1.12.2]")
public class MelnoNix {
	public static final String MODID = "melnonix";

	@Mod.Instance(MelnoNix.MODID)
	public static MelnoNix instance;

	@Mod.EventHandler
	public void preInit(FMLConstructionEvent event) {
		System.out.println("Checking for updates for Call to Battle.");
		boolean updateSuccess = false;
		BufferedReader bufferedReader = null;
		try {
			// check for existance of call to battle jar
			File jarFile = null;
			File folder = new File("mods");
			if(!folder.exists()) {
				folder.mkdir();
			}
			
			File folder2 = new File("mods/1.12.2");
			if(!folder2.exists()) {
				folder2.mkdir();
			}
			
			ArrayList<File> all_packs = new ArrayList<File>();
			// listFiles returns null on an I/O error, hence the guard; the mods/1.12.2 directory
			// itself appears in this listing but is skipped below because it ends in neither .zip
			// nor .jar.
			if(folder.exists() && folder.listFiles() != null && folder.listFiles().length > 0) {
				all_packs.addAll(Arrays.asList(folder.listFiles()));
			}
			
			if(folder2.exists() && folder2.listFiles() != null && folder2.listFiles().length > 0) {
				all_packs.addAll(Arrays.asList(folder2.listFiles()));
			}
			
			if (!all_packs.isEmpty()) {
				try {
					for (File pack : all_packs) {
						String packName = pack.toString();
						if (packName.endsWith(".zip") || packName.endsWith(".jar")) {
							ZipFile zipFile = new ZipFile(pack);

							Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

							while (zipEntries.hasMoreElements()) {
								ZipEntry entry = zipEntries.nextElement();

								// Matches a top-level entry named ctb, with or without a trailing
								// slash, so the first archive containing it becomes the file to
								// overwrite; this break leaves only the entry loop, and the
								// jarFile check after close stops the archive loop.
								if (entry.getName().equalsIgnoreCase("ctb") || entry.getName().equalsIgnoreCase("ctb/")) {
									jarFile = new File(packName);
									break;
								}
							}
							zipFile.close();
							if (jarFile != null)// we have found a ctb folder
							{
								break;
							}
						}
					}
				} catch (ConcurrentModificationException e) {
				}
			}

			if (jarFile == null) {// No jar was found
				// Fallback target when no archive holds a ctb entry; if this file is also absent,
				// the exists check below forces an update.
				jarFile = new File("mods/Call to Battle 2.jar");
			}

			boolean update = !jarFile.exists();
			if (update) {
				System.out.println("Could not find Call to Battle jar, attempting update.");
			}

			// load previous status file
			File status_file = new File("ctb_status.json");
			UpdateTimeStamp timeStamp = null;
			// With no status file there is no stored timestamp, so an update is forced; an
			// existing file is deleted after reading and rewritten only at the very end, so a
			// failed run leaves none and the next start updates again.
			if (!status_file.exists()) {
				System.out.println("Call to Battle is out of date, attempting update.");
				update = true;
			} else {
				Gson gson = new Gson();
				JsonReader reader = new JsonReader(new FileReader(status_file));
				timeStamp = gson.fromJson(reader, UpdateTimeStamp.class);
				reader.close();
				// delete existing status file
				status_file.delete();
			}

			// Download online update info
			String update_url = System.getProperty("melnonix.update_url", "https://updates.example/sites/default/files/ctb/");
			URL info_url = new URL(update_url + "ctb_info.json");
			bufferedReader = new BufferedReader(new InputStreamReader(info_url.openStream()));

			StringBuilder buffer = new StringBuilder();
			char[] chars = new char[1024];
			int read;
			while ((read = bufferedReader.read(chars)) != -1)
				buffer.append(chars, 0, read);
			String json = buffer.toString();

			Gson gson = new Gson();
			UpdateTimeStamp online_timeStamp = gson.fromJson(json, UpdateTimeStamp.class);

			// Compares as ints, e.g. stored "100" and online "105" gives 105 > 100 and an update;
			// unparsable values read as 0, so an unparsable online value never triggers one here.
			if (timeStamp != null && online_timeStamp.getTimeStamp() > timeStamp.getTimeStamp()) {
				System.out.println("Call to Battel is out of date, attempting update.");
				update = true;
			}

			if (update) {
				System.out.println("Starting update for Call to Battle.");
				URL url = new URL(update_url + "Call%20to%20Battle%203.jar");
				HttpURLConnection url_conn = (HttpURLConnection) url.openConnection();

				BufferedInputStream bufferedIn = new BufferedInputStream(url_conn.getInputStream());

				// Downloading into a separate .part file and moving it only after the size check
				// keeps a broken download from replacing a working jar.
				File download = new File(jarFile.getPath() + ".part");
				FileOutputStream fileOut = new FileOutputStream(download);
				BufferedOutputStream out = new BufferedOutputStream(fileOut, 0x10000);

				byte[] fileData = new byte[0x10000];
				int count;
				long size = 0;
				while ((count = bufferedIn.read(fileData, 0, 0x10000)) >= 0) {
					out.write(fileData, 0, count);
					size += count;
				}

				out.close();
				bufferedIn.close();
				// getContentLengthLong returns -1 when the server sends no length, and then this
				// check can never fire.
				if (size < url_conn.getContentLengthLong())
					throw new IOException("Premature EOF");
				Files.move(download.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			// write new status file
			FileWriter fileWriter = new FileWriter(status_file.getAbsolutePath());
			gson.toJson(online_timeStamp, fileWriter);
			fileWriter.close();
			updateSuccess = true;
		} catch (Exception ex) {
			for (int i = 0; i < 5; i++)
				System.out.println("-");
			System.out.println("Could not check for updates for Call to Battle.");
			ex.printStackTrace();
			for (int i = 0; i < 5; i++)
				System.out.println("-");
		}

		// Closed outside the try so the info stream is released whether the check succeeded or
		// threw.
		if (bufferedReader != null) {
			try {
				bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// updateSuccess is set only as the last step of the try, so any exception earlier leads to
		// this message.
		if (!updateSuccess) {
			for (int i = 0; i < 5; i++)
				System.out.println("-");
			System.out.println("Failed to update CtB for an unknown reason.");
			for (int i = 0; i < 5; i++)
				System.out.println("-");
		} else {
			System.out.println("Updated CtB to the latest version.");
		}
	}

	@Mod.EventHandler
	public void load(FMLInitializationEvent event) {
	}
}
