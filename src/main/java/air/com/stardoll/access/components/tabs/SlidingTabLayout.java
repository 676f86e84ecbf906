/*
 * Draws a tab strip for a ViewPager. setViewPager builds one TextView tab per adapter page title,
 * each weighted to an equal share of the width, and a tap on a tab selects its page. A
 * PageListener moves the TabStrip's indicator and scrolls the strip as the pager moves, then
 * forwards each event to the listener set with setOnPageChangeListener. Colours come only from the
 * TabColorizer, and without one nothing is drawn.
 */
package air.com.stardoll.access.components.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page title, a tap selects that page, and a bar under the
 * selected tab follows the pager while it scrolls. The tabs share the width evenly.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	/**
	 * Colours of the indicator under a tab and of the divider to the right of a tab.
	 */
	public interface TabColorizer
	{
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	/**
	 * mStrip is the only child of this scroll view. mViewPager and mListener stay null until their
	 * setters run.
	 */
	private final TabStrip mStrip;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public SlidingTabLayout(Context context)
	{
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fill-viewport stretches the strip to the visible width, so the weighted tabs fill it
		// even when their text is short.
		setFillViewport(true);
		mStrip = new TabStrip(context);
		addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setCustomTabColorizer(TabColorizer colorizer)
	{
		// invalidate redraws the indicator and dividers with the new colours at once.
		mStrip.mColorizer = colorizer;
		mStrip.invalidate();
	}

	/**
	 * The listener hears every page change of the pager set by setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		mListener = listener;
	}

	public void setViewPager(ViewPager viewPager)
	{
		// The pager must already have its adapter. Tabs come from its count and titles at this
		// moment, and calling again rebuilds them.
		mStrip.removeAllViews();
		mViewPager = viewPager;
		mViewPager.addOnPageChangeListener(new PageListener());

		PagerAdapter adapter = mViewPager.getAdapter();
		// Example: at density 2.0, 12 dp is 24 px of padding on every side.
		int padding = dp(12);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(Color.WHITE);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the strip equally, e.g. three tabs in 900 px get 300 px
			// each.
			mStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// Places the indicator under the pager's current page before any scroll event arrives.
		mStrip.moveTo(mViewPager.getCurrentItem(), 0f);
	}

	private int dp(int value)
	{
		// The cast truncates, e.g. 12 dp at density 1.33 gives 15 px.
		return (int)(value * getResources().getDisplayMetrics().density);
	}

	private class PageListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// positionOffset runs from 0 to 1 while the page after position slides in.
			mStrip.moveTo(position, positionOffset);
			View tab = mStrip.getChildAt(position);
			if (tab != null)
			{
				// Keeps the moving indicator centred, and HorizontalScrollView clamps the value to
				// its range. Example: a tab at left 300 and width 200, offset 0.5 and view width
				// 600 give 300 + 100 - 300 + 100 = 200.
				scrollTo(tab.getLeft() + (int)(positionOffset * tab.getWidth()) - getWidth() / 2 + tab.getWidth() / 2, 0);
			}
			if (mListener != null)
			{
				mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position)
		{
			// Snaps the indicator to the selected tab with no partial offset.
			mStrip.moveTo(position, 0f);
			if (mListener != null)
			{
				mListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			if (mListener != null)
			{
				mListener.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * The row of tabs; it draws the indicator under the selected tab and the dividers between tabs.
	 */
	private static class TabStrip extends LinearLayout
	{
		private final Paint mPaint = new Paint();
		private final int mIndicatorHeight;
		/**
		 * The indicator is 3 dp high, and the divider is at least 1 px wide even at low density.
		 */
		private final int mDividerWidth;
		private TabColorizer mColorizer;
		private int mPosition;
		private float mOffset;

		TabStrip(Context context)
		{
			super(context);
			// LinearLayout skips onDraw by default, and without this the indicator and dividers
			// would never be drawn.
			setWillNotDraw(false);
			float density = getResources().getDisplayMetrics().density;
			mIndicatorHeight = (int)(3 * density);
			mDividerWidth = Math.max(1, (int)density);
		}

		void moveTo(int position, float offset)
		{
			mPosition = position;
			mOffset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			View tab = getChildAt(mPosition);
			if (tab == null || mColorizer == null)
			{
				return;
			}
			int height = getHeight();
			int left = tab.getLeft();
			int right = tab.getRight();
			View next = getChildAt(mPosition + 1);
			// The indicator slides between two tabs by interpolating both edges. Example: tab
			// 0-100, next tab 100-200 and offset 0.25 give left 25 and right 125.
			if (mOffset > 0f && next != null)
			{
				left += (int)(mOffset * (next.getLeft() - left));
				right += (int)(mOffset * (next.getRight() - right));
			}
			mPaint.setColor(mColorizer.getIndicatorColor(mPosition));
			canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);

			// Dividers sit at the right edge of each tab except the last and span the middle half
			// of the height, e.g. height 48 gives 12 to 36.
			for (int i = 0; i < getChildCount() - 1; i++)
			{
				int x = getChildAt(i).getRight();
				mPaint.setColor(mColorizer.getDividerColor(i));
				canvas.drawRect(x, height / 4, x + mDividerWidth, height - height / 4, mPaint);
			}
		}
	}
}
