/*
 * Holds a flag and a list of IncompleteType values; the list starts empty, addIncompleteType
 * appends to it, and Callback delivers a finished instance. The flag and the list are independent,
 * so adding a type does not set isIncomplete.
 */
package ie.valdenia.moneysdk.model;

import java.util.ArrayList;

public class IncompleteProfile {
	public enum IncompleteType {
		PERSONAL_INFO,
		LINKED_ACCOUNTS;
	}
	
	public interface Callback {
		public void onResult(IncompleteProfile profile);
	}

	private boolean isIncomplete;
	private ArrayList<IncompleteType> incompleteTypes = new ArrayList<IncompleteProfile.IncompleteType>();

	/**
	 * Returns the stored list itself rather than a copy, so a caller's changes alter this object.
	 */
	public ArrayList<IncompleteType> getIncompleteTypes() {
		return incompleteTypes;
	}

	public boolean isIncomplete() {
		return isIncomplete;
	}

	public void setIncomplete(boolean isIncomplete) {
		this.isIncomplete = isIncomplete;
	}

	public void setIncompleteTypes(ArrayList<IncompleteType> incompleteTypes) {
		// Replaces the list; passing null would make addIncompleteType throw.
		this.incompleteTypes = incompleteTypes;
	}

	public void addIncompleteType(IncompleteType type) {
		incompleteTypes.add(type);
	}
}
