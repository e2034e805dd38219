/*
 * Shows countries with dial codes in a dialog and narrows the list as the user types. The country
 * list arrives through the fragment arguments. onCreate builds the adapter over an empty list plus
 * one filter, and onCreateView wires the text field and row clicks. onActivityCreated attaches the
 * adapter and runs an empty filter, which fills the list with every country. Picking a row hands
 * the country to the hosting signup activity and closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.obnezo.app.login.CountryItem;
import com.obnezo.app.login.SignupActivity;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog fragment containing a searchable list of countries and their country codes.
 */
public final class CountryPickerDialog extends DialogFragment {
	/**
	 * Full unfiltered list from the arguments; every filter pass reads it.
	 */
	List<CountryItem> countries;
	/**
	 * Backing list of the adapter, rewritten by each filter publish.
	 */
	private List<CountryItem> filteredCountries;
	CountryAdapter adapter;
	private ListView listView;
	private TextWatcher filterWatcher;
	/**
	 * One filter for all passes, so its worker runs them in order and the last request wins.
	 */
	private Filter countryFilter;

	/**
	 * The countries go into the arguments bundle, so onCreate can read them back when the system
	 * recreates the fragment.
	 */
	public static CountryPickerDialog newInstance(ArrayList<CountryItem> countries) {
		CountryPickerDialog fragment = new CountryPickerDialog();
		Bundle args = new Bundle();
		args.putParcelableArrayList("countries",
				countries);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		countries = getArguments().getParcelableArrayList("countries");
		filteredCountries = new ArrayList<CountryItem>();
		adapter = new CountryAdapter(this, getActivity(),
				filteredCountries);
		countryFilter = adapter.getFilter();
		filterWatcher = new TextWatcher() {
			@Override
			public final void afterTextChanged(Editable s) {
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Each change runs a prefix filter pass on the field's whole current text.
				countryFilter.filter(s);
			}
		};
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.country_dialog, container,
				false);
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CountryItem item = adapter.getItem(position);
				FragmentActivity activity = getActivity();
				// A row is acted on only when the host is the signup activity; otherwise the tap
				// does nothing and the dialog stays open.
				if (item != null && activity instanceof SignupActivity) {
					((SignupActivity) activity).selectCountry(item);
					dismiss();
				}
			}
		});

		((EditText) view.findViewById(R.id.filter))
				.addTextChangedListener(filterWatcher);
		return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView.setAdapter(adapter);
		// An empty constraint matches all countries, so this first pass fills the empty list.
		countryFilter.filter("");
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Drops the dialog's title bar so only the fragment's layout shows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
