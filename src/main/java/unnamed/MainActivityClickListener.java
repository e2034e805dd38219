/*
 * Click listener that, on any click, asks MainActivity to simulate selecting the list entry at the
 * position fixed when the listener was built.
 */
package unnamed;

import android.view.View;

import com.obnezo.app.MainActivity;
import com.obnezo.app.MainPagerAdapter;

public final class MainActivityClickListener implements View.OnClickListener
{
	private MainPagerAdapter activity;
	private int position;
	public MainActivityClickListener(MainPagerAdapter activity, int position)
	{
		this.activity = activity;
		this.position = position;
	}
	@Override
	public void onClick(View v)
	{
		MainActivity.simulateListSelect(activity.mainActivity, position);
	}
}
