/*
 * Shows a popup strip of icon actions beside a clicked view. Views registered through
 * setQuickActionForView send their clicks to onClick, which records the clicked view and calls
 * show. onShow then lets the listener build the items once and refresh them on every showing, and
 * places the popup above or below the clicked view's parent. It also picks a grow animation from
 * the horizontal position and can animate the icon track. Tapping an item reports the item and the
 * recorded view to the listener and dismisses the popup.
 */
package com.lanrodex.bobsled.contactaction.quick;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.ContactActionMenu;

/**
 * QuickAction popup, shows action list as icons.
 *      
 */
public class QuickAction extends PopupWindow implements ContactActionMenu<QuickActionItem>, OnClickListener
{
	/**
	 * Create runs once before the first showing, update before every showing, and click when an
	 * item view is tapped; each receives the view that opened the popup.
	 */
	public interface QuickActionListener
	{
		public void onQuickActionCreate(QuickAction action);
		public void onQuickActionUpdate(QuickAction action, View activatorView);
		public void onQuickActionClick(QuickAction action, QuickActionItem item, View activatorView);
	}
	
	/**
	 * Values for setAnimStyle; any other value matches no case in setAnimationStyle, so the
	 * window's animation style is left unchanged.
	 */
	private static final int ANIM_GROW_FROM_LEFT = 1;
	private static final int ANIM_GROW_FROM_RIGHT = 2;
	private static final int ANIM_GROW_FROM_CENTER = 3;
	private static final int ANIM_AUTO = 4;
	
	private boolean mCreated;
	
	/**
	 * The view whose click opened the popup; onClick sets it before show and onDismiss clears it.
	 */
	private View mActivatorView;
	
	private QuickActionListener mListener;
	private final SparseArray<QuickActionItem> mActionItems = new SparseArray<QuickActionItem>();

	private Animation mTrackAnim;
	private ViewGroup mTrack;
	private Drawable mBackgroundTop = null;
	private Drawable mBackgroundBottom = null;
	
	private int mAnimStyle;
	private boolean mAnimateTrack;

	private ViewGroup mContainer;

	private LayoutInflater mInflater = LayoutInflater.from(mContext);
	
	/**
	 * Constructor
	 * @param context Context
	 */
	public QuickAction(Context context)
	{
		super(context);

		mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);

		mTrackAnim.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(final float t)
			{
				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2-((x*1.55)-1.1)^2
				final float inner = (t * 1.55f) - 1.1f;

				// At t=0 this gives 1.2-1.21=-0.01, it peaks at 1.2 when t=1.1/1.55≈0.71, and it
				// ends at 1.2-0.2025=0.9975 for t=1.
				return 1.2f - inner * inner;
			}
		});
		
		// This must run before any item is added, since it fills mTrack and mContainer from the
		// inflated layout.
		setRootViewId(R.layout.quick_action);

		mAnimStyle = ANIM_AUTO;
		mAnimateTrack = true;

		final Resources res = context.getResources();

		mBackgroundTop = res.getDrawable(R.drawable.quickaction_top);
		mBackgroundBottom = res.getDrawable(R.drawable.quickaction_bottom);
	}

	/**
	 * Set root view.
	 *
	 * @param id Layout resource id
	 */
	public void setRootViewId(int id)
	{
		// Replacing the root view leaves item views that were added to the old track behind, while
		// mActionItems still holds their items.
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mContainer = (ViewGroup) mRootView.findViewById(R.id.quick_action);
		setContentView(mRootView);
	}

	/**
	 * Animate track.
	 *
	 * @param animateTrack flag to animate track
	 */
	public void setAnimateTrack(boolean animateTrack)
	{
		mAnimateTrack = animateTrack;
	}

	/**
	 * Set animation style.
	 *
	 * @param animStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int animStyle)
	{
		mAnimStyle = animStyle;
	}

	@Override
	public void addItem(final QuickActionItem action)
	{
		// Every call inflates a new view, so re-adding an item gives it a fresh view and click
		// handler.
		final View view = action.inflateView(mInflater, mTrack);
		
		view.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (mListener != null)
								{
									mListener.onQuickActionClick(QuickAction.this, action, mActivatorView);
								}
								// The listener runs before dismiss, while mActivatorView is still
								// the view that opened the popup.
								dismiss();
							}
						});

		// The old view of an item with the same id is removed first, and the new view is appended
		// at the end of the track, so a replaced item moves to the last slot.
		QuickActionItem oldItem = mActionItems.get(action.getId());
		if (oldItem != null && oldItem.getView() != null)
		{
			mTrack.removeView(oldItem.getView());
		}
		mTrack.addView(view);
		mActionItems.put(action.getId(), action);
	}

	@Override
	public QuickActionItem getItem(int itemId)
	{
		return mActionItems.get(itemId);
	}
	
	@Override
	public void setItemVisibility(int itemId, boolean visible)
	{
		QuickActionItem item = mActionItems.get(itemId);
		if (item != null)
		{
			item.setVisible(visible);
		}
	}
	
	/**
	 * Set listener for action item clicked.
	 *
	 * @param listener Listener
	 */
	public void setQuickActionListener(QuickActionListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onShow(View anchor)
	{
		if (mListener != null)
		{
			// Create runs before update, so the listener can add items once and then adjust
			// visibility or icons on each showing.
			if (!mCreated)
			{
				mListener.onQuickActionCreate(this);
				mCreated = true;
			}
			mListener.onQuickActionUpdate(this, mActivatorView);
		}
		
		final View parentView = (View)anchor.getParent();
		final int[] location = new int[2];

		parentView.getLocationOnScreen(location);

		final int[][] pos = new int[1][2];

		parentView.getLocationOnScreen(pos[0]);

		final Rect anchorRect =
			new Rect(location[0], location[1], location[0] + parentView.getWidth(), location[1] + parentView.getHeight());

		mRootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		final int rootHeight = mRootView.getMeasuredHeight();
		final int xPos = mWindowManager.getDefaultDisplay().getWidth();
		int yPos = parentView.getTop();

		// The popup goes above the parent when its measured height fits within the parent's top
		// offset: a rootHeight of 120 with a top of 300 puts it above, and a top of 80 puts it
		// below.
		final boolean onTop = ((rootHeight <= yPos) ? true : false);

		mTrack.setBackgroundDrawable((onTop) ? mBackgroundBottom : mBackgroundTop);

		setAnimationStyle(xPos, anchorRect.centerX(), onTop);

		// xDelta is the parent's height. Above, y is the parent's screen y minus that height;
		// below, it is the screen y plus half of it. A screen y of 400 and a height of 100 give
		// 300 or 450.
		final int xDelta = parentView.getHeight();

		if (onTop)
		{
			yPos = pos[0][1] - xDelta;
			mContainer.setPadding(1, 0, 1, 17);
		}
		else
		{
			yPos = pos[0][1] + (xDelta / 2);

			mContainer.setPadding(1, 10, 1, 0);
		}
		
		// The x offset is 0, so only the vertical position follows the anchor's parent.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, yPos);

		if (mAnimateTrack)
		{
			mTrack.startAnimation(mTrackAnim);
		}
	}

	/**
	 * Set animation style
	 *
	 * @param screenWidth width of the screen
	 * @param requestedX x-axis position of the anchor's center
	 * @param onTop is the dialog is shown on top of anchor view or bottom
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop)
	{
		int arrowPos = requestedX;

		switch (mAnimStyle)
		{
			case ANIM_GROW_FROM_LEFT:
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				break;

			case ANIM_GROW_FROM_RIGHT:
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
				break;

			case ANIM_GROW_FROM_CENTER:
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
				break;

			case ANIM_AUTO:

				// screenWidth/4 uses integer division. With a width of 480 the quarter is 120, so
				// a centre at 100 grows from the left, 240 from the centre and 400 from the right.
				if (arrowPos <= screenWidth/4)
				{
					mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				}
				else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4))
				{
					mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
				}
				else
				{
					mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
				}

				break;
		}
	}

	/**
	 * Sets up this quick action for a particular view
	 * @param v the view to access this quick action
	 */
	public void setQuickActionForView(View v)
	{
		v.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		// Clicks while the popup is showing are ignored, so the recorded view is not replaced
		// mid-showing. It is set before show so that onShow's update callback receives it.
		if (mWindow != null && !mWindow.isShowing())
		{
			mActivatorView = v;
			this.show(v);
		}
	}
	
	@Override
	protected void onDismiss()
	{
		super.onDismiss();
		
		mActivatorView = null;
	}
}
