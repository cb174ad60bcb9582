/*
 * A list that also carries a readable group name.
 */
package com.teltario.story.arrange;

import java.util.List;

public interface IGroup<E> extends List<E> {
	void setGroupName(String name);
	String getGroupName();
}
