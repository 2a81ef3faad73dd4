/*
 * ArrayList carrying two flags: whether entries are selectable and whether several may be selected
 * at once. Both start false, and neither changes list behaviour.
 */
package com.nortalix.bsplayeran;

import java.util.ArrayList;

public class SelectionArrayList<E> extends ArrayList<E> implements SelectionList<E> {
	private boolean selectable = false;
	private boolean multiSelect = false;

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

}
