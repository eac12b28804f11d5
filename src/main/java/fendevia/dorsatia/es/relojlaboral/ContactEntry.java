/*
 * Holds one contact's display data and a private selection flag for the contact list adapter;
 * groups, tags, phones and emails are lists of label/value/code entries.
 */
package fendevia.dorsatia.es.relojlaboral;

import java.util.ArrayList;

class ContactEntry {

	static class Label {

		public String label = "";
		public String value = "";
		public String code = "";
	}

	/** The first name. */
	String firstName;
	/** The last name. */
	String lastName;
	String notes;
	int rank;
	int order;
	long contactId;
	long photoId;
	ArrayList<Label> phones;
	ArrayList<Label> emails;
	ArrayList<Label> groups;
	ArrayList<Label> tags;
	 
	private boolean selected;
	
	/**
	   * Constructor.
	   *
	   */
	  ContactEntry() {
	    // init values
	    firstName = "";
	    // Names and lists start empty, not null, because the adapter calls isEmpty() on lastName,
	    // groups and tags. photoId stays 0, which is not negative, so loadContactPhoto still
	    // queries it.
	    lastName = "";
	    notes = "";
	    rank = 0;
	    order = 0;
	    groups = new ArrayList<Label>();
	    tags = new ArrayList<Label>();
	    phones = new ArrayList<Label>();
	    emails = new ArrayList<Label>();
	    selected = false;
	  }

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	boolean isSelected() {
		return selected;
	}
		
}
