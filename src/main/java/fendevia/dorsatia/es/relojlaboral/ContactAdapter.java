/*
 * Feeds a list view with contact rows, keeping the full list alongside a filtered subset that
 * every count, item lookup and row render reads. The filter from createFilter scans the full list,
 * then swaps in the visible list in publishResults and notifies observers. A row gets an
 * alphabetical header whenever its section letter differs from the row above. That letter is the
 * first letter of the first name, folded to an unaccented capital by mapContactToSection, and the
 * same folding drives getPositionForSection. Binding a row also loads the contact's photo from the
 * contacts provider, joins its group and tag labels with commas and tints selected entries.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.lorledor.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Unfiltered source list. The filter always scans this one, so narrowing a query never loses
	 * entries for a later, wider query.
	 */
	private ArrayList<ContactEntry> allItems;

	/**
	 * List actually shown. Positions passed to getItem, getView and getPositionForSection index
	 * into this list, not allItems.
	 */
	private ArrayList<ContactEntry> visibleItems;

	private final Context context;
	
	/**
	 * Read once at construction from the default shared preferences key "modo_oscuro" (false if
	 * absent). Being final, it never reflects a later change of that preference.
	 */
	private final boolean darkMode;
	
	ContactAdapter(Context context, ArrayList<ContactEntry> arrayList) {
		// Both fields start as the caller's own list object, so until the first filter result
		// replaces visibleItems, changes the caller makes to that list show up here.
		visibleItems = arrayList;
		allItems = arrayList;

		this.context = context;
		//get Modo Oscuro
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		darkMode = sharedPref.getBoolean("modo_oscuro", false);
	}

	// ---------------------------------------------------------------------
	private static Bitmap loadContactPhoto(Context ctx, long photoId, BitmapFactory.Options options) {
		// Looks up one Data row by photoId and decodes its PHOTO blob. It returns null for a
		// negative id, a null cursor, no row or a null blob, and getView falls back to a
		// placeholder on null.
		Bitmap bitmap = null;
		Cursor cursor = null;

		if (photoId < 0) {
			return null;
		}

		try {
			// The id is appended to the generic Data URI, so photoId must be a Data row id rather
			// than a contact id.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

			cursor = ctx.getContentResolver().query(uri,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);

			if ((cursor == null) || !cursor.moveToFirst() || cursor.isNull(0)) {
				return null;
			}

			byte[] data = cursor.getBlob(0);
			// BitmapFactory returns null for bytes it cannot decode, which the caller treats the
			// same as a missing photo.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} finally {
			// The finally block runs on every exit, including the early null return inside the
			// try, so an opened cursor is always closed.
			if (cursor != null) {
				cursor.close();
			}
		}

		return bitmap;
	}

	// ---------------------------------------------------------------------
	private char mapContactToSection(String contact_name) {
		// Upper-cases the first character in the default locale, then folds accented vowels with
		// acute, grave, circumflex, tilde or diaeresis to the plain vowel, e.g. "álvaro" -> 'Á' ->
		// 'A'. Other letters such as 'Ñ' pass through unchanged.
		char grapheme = ' ';
		if (!contact_name.isEmpty()) {
			grapheme = contact_name.toUpperCase(Locale.getDefault()).charAt(0);

			if (grapheme == 'Á' || grapheme == 'À' || grapheme == 'Â' || grapheme == 'Ã' || grapheme == 'Ä') {
				grapheme = 'A';
			} else if (grapheme == 'É' || grapheme == 'È' || grapheme == 'Ê' || grapheme == 'Ë') {
				grapheme = 'E';
			} else if (grapheme == 'Í' || grapheme == 'Ì' || grapheme == 'Î') {
				grapheme = 'I';
			} else if (grapheme == 'Ó' || grapheme == 'Ò' || grapheme == 'Ô' || grapheme == 'Õ' || grapheme == 'Ö') {
				grapheme = 'O';
			} else if (grapheme == 'Ú' || grapheme == 'Ù' || grapheme == 'Ü' || grapheme == 'Û') {
				grapheme = 'U';
			}
		}

		char result = grapheme;
		// The letter test uses the original first character, so a name starting with a digit or
		// punctuation, e.g. "3M", maps to ' ', and so does an empty name.
		if (contact_name.isEmpty() || !Character.isLetter(contact_name.charAt(0))) {
			result = ' ';
		}

		return result;
	}

	// ---------------------------------------------------------------------
	private void setSectionHeader(LinearLayout row, String contact_name) {
		// Builds a new white-text TextView holding the section letter. The layout's existing
		// children are removed first, so a recycled row never shows two headers.
		TextView tv = new TextView(context);

		row.setBackgroundColor(ContextCompat.getColor(context, R.color.frame_cabecera2_fondo));

		tv.setTextColor(Color.WHITE);
		tv.setText("" + this.mapContactToSection(contact_name));
		tv.setPadding(5, 0, 0, 0);
		tv.setGravity(Gravity.CENTER_VERTICAL);

		row.removeAllViews();
		row.addView(tv);
	}

	// ---------------------------------------------------------------------
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	// ---------------------------------------------------------------------
	/**
	 * Filter contacts.
	 * 
	 * @return the filter
	 */
	Filter createFilter() {
		// Matching is case-insensitive: both "first last" and the query are lower-cased.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				// Keeps each allItems entry whose "first last" text contains the query, e.g. the
				// query "ana g" matches first name "Ana" with last name "García". An empty query
				// matches every entry, restoring the full list.
				ArrayList<ContactEntry> newValues = new ArrayList<ContactEntry>();
				String aux;

				for (int i = 0; i < allItems.size(); i++) {
					aux = allItems.get(i).firstName;
					aux += " " + allItems.get(i).lastName;

					if (aux.toLowerCase().contains(charSequence.toString().toLowerCase())) {
						newValues.add(allItems.get(i));
					}
				}

				FilterResults results = new FilterResults();
				results.values = newValues;

				return results;
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// Filter delivers results on the UI thread. After construction, this is the only
				// place visibleItems changes, and it is followed at once by the change
				// notification.
				visibleItems = (ArrayList<ContactEntry>) filterResults.values;
				notifyDataSetChanged();
			}
		};
	}

	// ---------------------------------------------------------------------
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections() {
		// Returns no section objects. getPositionForSection resolves jumps by comparing character
		// codes, not by indexing into this array.
		return new Object[0];
	}

	// ---------------------------------------------------------------------
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int selected) {
		// selected is compared against a char, so callers pass the character code itself, e.g. 'A'
		// = 65, not an index into getSections(). The check below sends that one code to the top of
		// the list.
		if (selected == 35) {
			return 0; // '#'
		}

		char grapheme;
		// Linear scan for the first visible row whose folded first-name letter equals selected.
		// For example, 'E' (69) hits the first "Élodie" or "Eva". It returns -1 when no row has
		// that letter, including when the list is empty.
		for (int i = 0; i < visibleItems.size(); i++) {
			String firstName = visibleItems.get(i).firstName;
			if ((firstName != null) && (firstName.length() > 0)) {
				grapheme = mapContactToSection(firstName);
				if (grapheme == selected) {
					return i;
				}
			}
		}

		return -1;
	}

	// ---------------------------------------------------------------------
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0, whatever its letter.
		return 0;
	}

	// ---------------------------------------------------------------------
	@Override
	public int getCount() {
		// Counts the filtered list, so the count shrinks while a query is active.
		return visibleItems.size();
	}

	// ---------------------------------------------------------------------
	@Override
	public ContactEntry getItem(int position) {
		return visibleItems.get(position);
	}

	// ---------------------------------------------------------------------
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by their position in visibleItems.
		return 0L;
	}

	// ---------------------------------------------------------------------
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			// Casting to Activity means the adapter must be built with an Activity context.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			rowView = inflater.inflate(R.layout.contactos_elemento, parent, false);

			// Child views are looked up once per inflated row and kept in the view's tag, so a
			// recycled row skips findViewById.
			ContactViewHolder viewHolder = new ContactViewHolder();
			viewHolder.nameView = rowView.findViewById(R.id.nombre);
			viewHolder.photoView = rowView.findViewById(R.id.imagen);
			viewHolder.sectionHeader = rowView.findViewById(R.id.seccion_cabecera1);
			viewHolder.labelsView = rowView.findViewById(R.id.labels);
			viewHolder.tagsView = rowView.findViewById(R.id.tags);
			viewHolder.rowBackground = rowView.findViewById(R.id.contacts_row);

			rowView.setTag(viewHolder);
		}

		// fill data
		ContactViewHolder holder = (ContactViewHolder) rowView.getTag();

		// An out-of-range position is only logged, and the row is returned with whatever content
		// the recycled view last held.
		if (visibleItems.size() > position) {
			ContactEntry entry = visibleItems.get(position);

			String contact_name = entry.firstName;

			char section = ' ';
			// A contact with both names empty gets ' ', and so does a null first name. Otherwise
			// the folded letter is used, and any non-letter result is forced back to ' '.
			if ((contact_name != null) && contact_name.isEmpty() && entry.lastName.isEmpty()) {
				section = ' ';
			} else if (contact_name != null) {
				section = mapContactToSection(contact_name);
			}
			if (!Character.isLetter(section)) {
				section = ' ';
			}

			// The first row shows a header only if its section is a letter. Later rows compare
			// against the previous row's folded letter: "Ana", "Álvaro", "Beatriz" give headers at
			// position 0 (A) and position 2 (B).
			if (position == 0) {
				if ((contact_name != null) && contact_name.isEmpty() && entry.lastName.isEmpty()) {
					setSectionHeader(holder.sectionHeader, "");
				} else {
					setSectionHeader(holder.sectionHeader, contact_name);
				}

				if (section == ' ') {
					holder.sectionHeader.setVisibility(View.GONE);
				} else {
					holder.sectionHeader.setVisibility(View.VISIBLE);
				}
			} // end if
			else {
				// The previous row goes through the same folding, so accented and plain vowels
				// share one header. A ' ' row that follows a lettered row differs from it, so it
				// still shows a header, and that header holds a space.
				char previousSection = mapContactToSection(visibleItems.get(position - 1).firstName);

				if (section != previousSection) {
					setSectionHeader(holder.sectionHeader, contact_name);
					holder.sectionHeader.setVisibility(View.VISIBLE);
				} else {
					holder.sectionHeader.setVisibility(View.GONE);
				}
			}

			holder.nameView.setText(contact_name);

			if (holder.photoView != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The photo is queried and decoded synchronously on every bind, using default
				// decode options.
				Bitmap photo = loadContactPhoto(context, entry.photoId, options);
				if (photo == null) {
					holder.photoView.setImageResource(R.drawable.ic_head_photo);
				} else {
					// Converts 50 dp to physical pixels, e.g. 50 × density 2.0 = 100 px, and
					// passes that single size to scaleBitmap.
					int pixels = (int) (50 * context.getResources().getDisplayMetrics().density);
					Bitmap scaledPhoto = CommonUtils.scaleBitmap(photo, pixels);
					holder.photoView.setImageBitmap(scaledPhoto);
				}
			} // end if

				// Show groups
			if (!entry.groups.isEmpty()) {
				// Joins group labels with commas and no spaces, e.g. "Work", "Family" ->
				// "Work,Family". An empty first label leaves the builder empty, so the next label
				// starts fresh with no leading comma.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < entry.groups.size(); i++) {
					ContactEntry.Label label = entry.groups.get(i);
					if (sb.length() == 0) {
						sb = new StringBuilder(label.label);
					} else {
						sb.append(",").append(label.label);
					}
				}
				holder.labelsView.setText(sb.toString());
				holder.labelsView.setVisibility(View.VISIBLE);
			} else {
				holder.labelsView.setVisibility(View.GONE);
			}

			// Show tags
			if (!entry.tags.isEmpty()) {
				// Same comma join as for groups, applied to tags.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < entry.tags.size(); i++) {
					ContactEntry.Label label = entry.tags.get(i);
					if (sb.length() == 0) {
						sb = new StringBuilder(label.label);
					} else {
						sb.append(",").append(label.label);
					}
				}
				holder.tagsView.setText(sb.toString());
				holder.tagsView.setVisibility(View.VISIBLE);
			} else {
				holder.tagsView.setVisibility(View.GONE);
			}
			// Both branches set the colour, so a recycled row never keeps the previous row's
			// selection highlight.
			if (entry.isSelected()) {
				holder.rowBackground.setBackgroundColor(Color.LTGRAY);
			} else {
				holder.rowBackground.setBackgroundColor(Color.TRANSPARENT);
			}
		} // END IF array mayor que posicion
		else {
			Logger.printLog("\n[ContactoAdapter] POSICION ERRONEA position:" + position + "  stringArray.size() "
					+ visibleItems.size());
		}

		return rowView;
	}

	/**
	 * Class ViewHolder.
	 */
	private static class ContactViewHolder {

		/** The name view. */
		TextView nameView;

		/** The image view. */
		ImageView photoView;

		/** The section header view. */
		LinearLayout sectionHeader;

		/** The labels. */
		TextView labelsView;

		/** The tags. */
		TextView tagsView;

		/**
		 * View that getView tints light grey for selected entries and clears otherwise.
		 */
		LinearLayout rowBackground;
	}
}
