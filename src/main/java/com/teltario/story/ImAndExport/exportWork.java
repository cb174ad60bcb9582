/*
 * Serializable pair of a work index and a flag for whether that work is complete, with
 * package-visible fields.
 */
package com.teltario.story.ImAndExport;

import java.io.Serializable;

public class exportWork implements Serializable{
	int workIndex = 0;
	boolean hasBeenCompleted = false;

	public exportWork(int workIndex,boolean hasBeenCompleted){
		this.workIndex = workIndex;
		this.hasBeenCompleted = hasBeenCompleted;
	}
}
