/*
 * Shows the full country list and returns the tapped country's id under EXTRA_COUNTRY_ID with
 * RESULT_OK. CreateAccountActivity reads that id in onActivityResult. An id passed in the
 * launching intent is marked as the manual selection, and the list scrolls to it.
 */
package com.lanrodex.bobsled.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.country.CountryInfo;
import com.lanrodex.bobsled.country.CountryInfoManager;
import com.lanrodex.bobsled.databinders.CountryAdapter;

import java.util.List;

public class SelectCountryActivity extends FragmentActivity implements AdapterView.OnItemClickListener 
{
	public static final String EXTRA_COUNTRY_ID = "countryId";
	
	private CountryAdapter mCountryAdapter;

	private ProgressBar mEmptyProgressBar;
	private TextView mEmptyTextView;
	private View mEmptyViewGroup;
    private ListView mListView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.select_country);
    	
		mListView = (ListView)findViewById(R.id.country_list);
		mEmptyViewGroup = findViewById(R.id.empty);
		mEmptyProgressBar = (ProgressBar)findViewById(R.id.empty_progress);
		mEmptyTextView = (TextView)findViewById(R.id.empty_text);
		
		List<CountryInfo> countries = BobsledApp.getCountryInfoManager().getCountryInfoList();
		mCountryAdapter = new CountryAdapter(this, countries, CountryAdapter.SelectionMode.MANUAL);

		mListView.setFastScrollEnabled(true);
		// If the country list is empty, the empty view shows the select_country_empty text,
		// because its progress bar is hidden below.
		mListView.setEmptyView(mEmptyViewGroup);
		mListView.setAdapter(mCountryAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		mEmptyProgressBar.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.select_country_empty);
		
		String countryId = getIntent().getStringExtra(EXTRA_COUNTRY_ID);
		if (countryId != null)
		{
			setSelectedCountry(countryId);
		}
    }
    
    /**
     * Marks the id in the adapter, then scrolls to the first list entry whose id matches, ignoring
     * case. For example, "us" matches "US". If nothing matches, the list position stays unchanged.
     */
    private void setSelectedCountry(String countryId)
    {
    	CountryInfoManager manager = BobsledApp.getCountryInfoManager();
    	List<CountryInfo> countryInfoList = manager.getCountryInfoList();
        
        mCountryAdapter.setManuallySelectedCountrId(countryId);

    	for (int i = 0; i < countryInfoList.size(); i++)
    	{
    		if (countryId.equalsIgnoreCase(countryInfoList.get(i).getId()))
    		{
    			mListView.setSelection(i);
    			break;
    		}
    	}
    }
    
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id)
	{
		// The id comes from the adapter item at the tapped position, so the result matches the row
		// the user saw.
		CountryInfo info = mCountryAdapter.getItem(pos);

		Intent data = new Intent();
		data.putExtra(EXTRA_COUNTRY_ID, info.getId());
		setResult(RESULT_OK, data);
		finish();
	}
}
