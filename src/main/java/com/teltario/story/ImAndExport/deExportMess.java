/*
 * Holds a file name and its comment, both public fields set by the constructor.
 */
package com.teltario.story.ImAndExport;

public class deExportMess {
	public String strFileName = "";
	public String strFileComment = "";

	public deExportMess(String strFileName, String strFileComment) {
		this.strFileName = strFileName;
		this.strFileComment = strFileComment;
	}
}
