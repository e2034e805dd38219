/*
 * Inflates the keyboard layout and sets the height of its inner LinearLayout from the hosting
 * activity, which must implement ChatHost.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanrodex.bobsled.R;

public final class KeyboardFragment extends Fragment
{
	private ChatHost host;
	@Override
	public final void onAttach(Activity a)
	{
		super.onAttach(a);
		// Throws ClassCastException if the activity is not a ChatHost; onCreateView depends on
		// host being set here first.
		host = (ChatHost)a;
	}
	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public final View onCreateView(LayoutInflater li, ViewGroup parent, Bundle savedInstanceState)
	{
		View v = li.inflate(R.layout.keyboard_fragment, parent, false);
		LinearLayout l = (LinearLayout)v.findViewById(R.id.fragment_layout);
		
		// The height in pixels is taken from host.getUnreadCount() and written into the existing
		// layout params.
		l.getLayoutParams().height = host.getUnreadCount();
		
		return v;
	}
}
