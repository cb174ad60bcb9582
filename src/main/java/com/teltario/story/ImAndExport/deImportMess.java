/*
 * Groups a file name, a cover image path and a file path for one import entry, all as public
 * fields.
 */
package com.teltario.story.ImAndExport;

public class deImportMess {
	public String strFileName = "";
	public String coverPath = "";
	public String filePath = "";

	public deImportMess(String strFileName, String coverPath, String filePath) {
		this.strFileName = strFileName;
		this.coverPath = coverPath;
		this.filePath = filePath;
	}
}
