/*
 * Serializable pair of a file path and a flag saying whether that file has been imported.
 */
package com.teltario.story.ImAndExport;

import java.io.Serializable;

public class importWork implements Serializable{
	String filePath = "";
	boolean hasBeenImport = false;
	
	public importWork(String filePath, boolean hasBeenImport){
	  this.filePath = filePath;
	  this.hasBeenImport = hasBeenImport;
	}
}
