/*
 * Shows a titled list of ListDialogItem and reports a tapped item to a ListDialogListener,
 * together with the title and two caller-supplied extras. newInstance packs everything into the
 * arguments Bundle and onCreate unpacks it and builds the adapter. onCreateView wires the title
 * and click handling, and onActivityCreated attaches the adapter to the list.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.util.ListDialogItem;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing a titled list of ListDialogItem; the selection goes to the
 * target fragment or else to the activity.
 */
public final class ListDialogFragment extends DialogFragment {
	private ListView listView;
	private List<ListDialogItem> items;

	String title;
	int extraInt;
	String extraString;

	ListDialogAdapter adapter;

	public static ListDialogFragment newInstance(final ArrayList<ListDialogItem> items,
												 final String title,
												 final int extraInt,
												 final String extraString) {
		final ListDialogFragment listDialog = new ListDialogFragment();

		// The values travel in the arguments Bundle so they survive the fragment being recreated;
		// onCreate reads them back under the same keys.
		final Bundle args = new Bundle();
		args.putParcelableArrayList("items", items);
		args.putString("title", title);
		args.putInt("data0", extraInt);
		args.putString("data1", extraString);

		listDialog.setArguments(args);

		return listDialog;
	}

	public ListDialogFragment() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		items = args.getParcelableArrayList("items");
		title = args.getString("title");
		extraInt = args.getInt("data0");
		extraString = args.getString("data1");

		// The adapter is built here, but the ListView only exists after onCreateView, so the
		// adapter is attached in onActivityCreated.
		adapter = new ListDialogAdapter(this, getActivity(), items);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.list_dialog, container, false);

		((TextView) view.findViewById(R.id.title)).setText(title);

		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final ListDialogItem item = adapter.getItem(position);
				if (item != null) {
					// The target fragment, when it implements ListDialogListener, takes precedence
					// over the activity. The dialog is dismissed only after one of them receives
					// the item; if neither implements the interface, the tap does nothing and the
					// dialog stays open.
					final Fragment fragment = getTargetFragment();
					if (fragment != null
							&& fragment instanceof ListDialogListener) {
						((ListDialogListener) fragment).onListItemSelected(item, title, extraInt, extraString);
						dismiss();
					} else {
						// The request came from an Activity and not a Fragment
						final FragmentActivity activity = getActivity();
						if (activity != null
								&& activity instanceof ListDialogListener) {
							((ListDialogListener) activity).onListItemSelected(item, title, extraInt, extraString);
							dismiss();
						}
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setAdapter(adapter);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The no-title feature has to be requested before the dialog's content is set, so it is
		// requested right after the base dialog is created; the title appears in the layout's own
		// TextView instead.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// no dialog title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
