package com.lanrodex.bobsled.contactaction.quick;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

/**
 * Base of the popups anchored to a view: wraps an android.widget.PopupWindow that closes on a
 * touch outside it. Subclasses set the content with setContentView, place the window in onShow
 * and may react to onDismiss.
 */
public class PopupWindow
{
	protected final Context mContext;
	protected final android.widget.PopupWindow mWindow;
	protected final WindowManager mWindowManager;
	protected View mRootView;

	/**
	 * Constructor
	 * @param context the context
	 */
	public PopupWindow(Context context)
	{
		mContext = context;
		mWindow = new android.widget.PopupWindow(context);

		mWindow.setTouchInterceptor(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					mWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		mWindow.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				PopupWindow.this.onDismiss();
			}
		});

		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Set the content of the window
	 * @param root the root view
	 */
	public void setContentView(View root)
	{
		mRootView = root;
		mWindow.setContentView(root);
	}

	/**
	 * Shows the window for the given anchor
	 * @param anchor the view the window belongs to
	 */
	public void show(View anchor)
	{
		preShow();
		onShow(anchor);
	}

	/**
	 * Places the window; by default right below the anchor
	 * @param anchor the view the window belongs to
	 */
	protected void onShow(View anchor)
	{
		mWindow.showAsDropDown(anchor);
	}

	/**
	 * Called once the window has been dismissed
	 */
	protected void onDismiss()
	{
	}

	public void dismiss()
	{
		mWindow.dismiss();
	}

	/**
	 * Readies the window before it is shown
	 */
	private void preShow()
	{
		if (mRootView == null)
		{
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}

		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}
}
