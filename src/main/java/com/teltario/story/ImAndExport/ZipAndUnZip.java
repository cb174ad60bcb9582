package com.teltario.story.ImAndExport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads single parts of a backup archive (.asy, a zip) without unpacking it whole.
 */
public class ZipAndUnZip {

	/**
	 * @return the archive's comment (the story's modify time), or null when it has none or cannot
	 *         be read
	 */
	public static String extractZipComment(String zipPath) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			return zipFile.getComment();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the archive's entry entryName to outFolder + outFileName.
	 */
	public static void decodeCoverForZip(String zipPath, String entryName, String outFolder, String outFileName)
			throws Exception {
		ZipFile zipFile = new ZipFile(zipPath);
		try {
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry == null) {
				return;
			}
			new File(outFolder).mkdirs();
			InputStream in = zipFile.getInputStream(entry);
			OutputStream out = new FileOutputStream(new File(outFolder, outFileName));
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			zipFile.close();
		}
	}
}
