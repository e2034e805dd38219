/*
 * Supplies the contact list rows. Each row shows a highlighted name, initials, a round avatar
 * loaded by Picasso, and either a delivery badge or an invite button. Row views are recycled, with
 * their child views cached in a ContactViewHolder tag. An item's delivery type is resolved lazily
 * while its row is drawn, using the fragment's deliveries map and a scratch list this adapter
 * reuses. Filtering builds a new ContactFilter over the fragment's full item list, and that filter
 * refills this adapter.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.MessageDelivery;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

final class ContactsAdapter extends ArrayAdapter<ContactItem>
{
	private ContactsFragment fragment;
	/**
	 * Scratch list reused by every row's delivery resolution, so its contents are only valid
	 * during a single getView call.
	 */
	private List<MessageDelivery> deliveries;

	public ContactsAdapter(ContactsFragment contactsfragment, Context context)
	{
		super(context, R.layout.contacts_item);
		deliveries = new ArrayList();
		fragment = contactsfragment;
	}

	@Override
	public final int getViewTypeCount()
	{
		// All rows share one layout, so any recycled view fits any position.
		return 1;
	}

	@Override
	public final int getItemViewType(int i)
	{
		return 0;
	}

	@Override
	public final View getView(int i, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
			view = fragment.getActivity().getLayoutInflater().inflate(R.layout.contacts_item, parent, false);
		ContactItem contactitem = getItem(i);
		if (contactitem != null)
		{
			// Resolution is retried on each draw while the type stays null, for example until
			// deliveries cover every number of the contact.
			if (contactitem.deliveryType == null)
			{
				// Cleared because resolveDeliveryType compares the list's size against the
				// contact's number count.
				deliveries.clear();
				contactitem.resolveDeliveryType(fragment.deliveriesById, deliveries);
			}
			ContactViewHolder contactviewholder = (ContactViewHolder)view.getTag();
			if (contactviewholder == null)
			{
				contactviewholder = new ContactViewHolder();
				contactviewholder.titleView = (TextView)view.findViewById(R.id.title);
				contactviewholder.avatarView = (ImageView)view.findViewById(R.id.avatar);
				contactviewholder.initialsView = (TextView)view.findViewById(R.id.initials);
				contactviewholder.badgeButton = (ImageButton)view.findViewById(R.id.badge);
				contactviewholder.inviteButton = (Button)view.findViewById(R.id.invite);
				view.setTag(contactviewholder);
			}
			Resources resources = fragment.getResources();
			String displayName = contactitem.contact.getDisplayName();
			TextView titleView = contactviewholder.titleView;
			// An empty name shows a placeholder string, which is then highlighted like any other
			// text.
			if (displayName.length() == 0)
				displayName = resources.getString(R.string.app_name_empty);
			titleView.setText(displayName);
			MainActivity.highlightText(fragment.highlightPattern, contactviewholder.titleView.getText().toString(), contactviewholder.titleView);
			String sortKey = contactitem.contact.getSortKey();
			TextView initialsView = contactviewholder.initialsView;
			if (sortKey.length() == 0)
				sortKey = resources.getString(R.string.app_initials_name_empty);
			// An empty sort key falls back to a placeholder, and the initials are always shown in
			// upper case.
			initialsView.setText(sortKey.toUpperCase());
			AddressBookContact addressbookcontact = contactitem.contact;
			ImageView imageview = contactviewholder.avatarView;
			Picasso picasso = Picasso.with(fragment.getActivity());
			// Pending loads for this contact and for this recycled image view are cancelled and
			// the image is blanked, so a photo meant for the row's previous contact cannot appear
			// here.
			picasso.cancelTag(addressbookcontact.lookupKey);
			picasso.cancelRequest(imageview);
			imageview.setImageDrawable(null);
			// Contacts without a photo keep the blank avatar; the lookup-key tag is what cancelTag
			// uses to stop this request later.
			if (addressbookcontact.photoUri != null)
				picasso.load(addressbookcontact.photoUri).noPlaceholder().resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height).centerCrop().tag(addressbookcontact.lookupKey).transform(new CircleTransformation()).into(imageview);
			// Contacts reachable by SMS or IP get a badge, all others an invite button
			int j;
			// A null, unresolved type counts like any type other than SMS or IP and shows the
			// invite button.
			if (contactitem.deliveryType == null)
				j = -1;
			else
				switch (contactitem.deliveryType)
				{
					case SMS:
					case IP:
						j = R.drawable.user_badge;
						break;
					default:
						j = -1;
						break;
				}
			if (j == -1)
			{
				contactviewholder.badgeButton.setVisibility(View.GONE);
				contactviewholder.inviteButton.setVisibility(View.VISIBLE);
			}
			else
			{
				contactviewholder.badgeButton.setVisibility(View.VISIBLE);
				contactviewholder.badgeButton.setImageResource(j);
				contactviewholder.inviteButton.setVisibility(View.GONE);
			}
		}
		return view;
	}

	@Override
    public final Filter getFilter()
	{
		// Built over fragment.items at each call, so a filter started after a reload searches the
		// newly loaded list.
		return new ContactFilter(this, fragment.items, fragment);
	}
}
