package com.lanrodex.bobsled.databinders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.PhoneAccount;
import com.lanrodex.bobsled.country.CountryInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists countries with their flag, name and calling code, and marks the selected one with a
 * check mark. Which country is selected depends on the selection mode.
 */
public class CountryAdapter extends BaseAdapter {

    /**
     * Where the selected country comes from.
     */
    public enum SelectionMode {
        /** The id given to setManuallySelectedCountrId. */
        MANUAL,
        /** The user's home country, the country of the primary phone account. */
        USER,
        /** The country currently selected for the dial pad. */
        USER_DIALPAD
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<CountryInfo> mCountries;
    private final SelectionMode mSelectionMode;
    private String mManuallySelectedCountryId;
    private int mCheckmarkResource = R.drawable.tick_black;
    /**
     * Flags read so far, by country id; a null value marks a country without a flag asset.
     */
    private final Map<String, Drawable> mFlags = new HashMap<String, Drawable>();

    public CountryAdapter(Context context, List<CountryInfo> countries, SelectionMode selectionMode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCountries = countries;
        mSelectionMode = selectionMode;
    }

    /**
     * Reads the flag of a country from the assets, flags/&lt;ID&gt;.png with the id upper-cased.
     *
     * @param context the context whose assets are read
     * @param countryId the two letter country id, e.g. "us"
     * @return the flag
     * @throws IOException when there is no flag for the country
     */
    public static Drawable loadFlag(Context context, String countryId) throws IOException {
        String name = countryId.toUpperCase();
        InputStream is = context.getAssets().open("flags/" + name + ".png");
        try {
            return Drawable.createFromStream(is, name);
        } finally {
            is.close();
        }
    }

    /**
     * Sets the drawable that marks the selected country.
     */
    public void setChekmarkResource(int resId) {
        mCheckmarkResource = resId;
        notifyDataSetChanged();
    }

    /**
     * Sets the selected country of the MANUAL mode.
     */
    public void setManuallySelectedCountrId(String countryId) {
        mManuallySelectedCountryId = countryId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCountries != null ? mCountries.size() : 0;
    }

    @Override
    public CountryInfo getItem(int position) {
        return mCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.country_list_item, parent, false);
        }

        ImageView flag = (ImageView) view.findViewById(R.id.country_flag);
        TextView name = (TextView) view.findViewById(R.id.country_name);
        TextView code = (TextView) view.findViewById(R.id.country_code);
        ImageView check = (ImageView) view.findViewById(R.id.country_check);

        CountryInfo country = getItem(position);
        flag.setImageDrawable(getFlag(country.getId()));
        name.setText(country.getName());
        code.setText(mContext.getString(R.string.country_code_format, country.getCode()));

        String selectedId = getSelectedCountryId();
        if (selectedId != null && selectedId.equalsIgnoreCase(country.getId())) {
            check.setImageResource(mCheckmarkResource);
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private Drawable getFlag(String countryId) {
        if (countryId == null) {
            return null;
        }
        if (!mFlags.containsKey(countryId)) {
            Drawable flag = null;
            try {
                flag = loadFlag(mContext, countryId);
            } catch (IOException e) {
                // no flag for this country; the row shows none
            }
            mFlags.put(countryId, flag);
        }
        return mFlags.get(countryId);
    }

    private String getSelectedCountryId() {
        String selectedId = null;
        switch (mSelectionMode) {
        case MANUAL:
            selectedId = mManuallySelectedCountryId;
            break;
        case USER:
            PhoneAccount account = BobsledApp.getAccountManager().getPrimaryPhoneAccount();
            if (account != null) {
                selectedId = account.getCountryId();
            }
            break;
        case USER_DIALPAD:
            CountryInfo country = BobsledApp.getUserSettings().getSelectedCountryForDialPad();
            if (country != null) {
                selectedId = country.getId();
            }
            break;
        }
        return selectedId;
    }
}
