/*
 * List that also exposes selectable and multi-select flags.
 */
package com.nortalix.bsplayeran;

import java.util.List;

public interface SelectionList<E> extends List<E> {
	void setSelectable(boolean selectable);

	boolean isSelectable();

	void setMultiSelect(boolean multiSelect);

	boolean isMultiSelect();
}
