/*
 * In landscape, adapts the grid's column count to the RecyclerView's real width; other
 * orientations keep the value last passed to setSpanCount. On attach it keeps a weak reference to
 * the view and recomputes the span count from that remembered value. If the view has no width yet,
 * a one-shot global layout listener repeats the computation once layout has run. setSpanCount is
 * overridden to record each value, so every computed count becomes the baseline for the next
 * computation.
 */
package com.calrovel.dev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Weak so the layout manager does not hold the view; it is cleared on detach, and while empty
	 * computeSpanCount returns its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	
	/**
	 * Last count set through setSpanCount, used as the starting count whenever the span count is
	 * recomputed.
	 */
	protected int spanCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}
	
	protected final int computeSpanCount(int defaultSpanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (null == recyclerView)
		{
			return defaultSpanCount;
		}
		
		if (recyclerView.getWidth() == 0)
		{
			// Not laid out yet; recompute once the width is known
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return defaultSpanCount;
		} else
		{
			Context context = recyclerView.getContext();
			// Outside landscape the default count is returned unchanged by the final return.
			if (ScreenUtils.isLandscape(context))
			{
				int totalWidth = recyclerView.getWidth();
				int colWidth, bestColCount, colCount, colWidthDelta, bestColWidthDelta, lastColWidthDelta;
				bestColCount = colCount = defaultSpanCount;
				bestColWidthDelta = Integer.MAX_VALUE;
				lastColWidthDelta = Integer.MAX_VALUE;
				int targetColWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
				
				// Pick the column count whose column width is closest to the target width
				for (int i = 0; i < 9; i++)
				{
					// Tries counts from defaultSpanCount up to defaultSpanCount + 8 and stops as
					// soon as the delta starts rising. Example: default 2, screen width 800
					// (target 400), view width 1600 gives widths 800, 533, 400, 320 for 2 to 5
					// columns, deltas 400, 133, 0, 80; the rise at 5 returns 4.
					colCount = defaultSpanCount + i;
					colWidth = totalWidth / colCount;
					colWidthDelta = Math.abs(colWidth - targetColWidth);
					if (colWidthDelta < bestColWidthDelta)
					{
						bestColWidthDelta = colWidthDelta;
						bestColCount = colCount;
					} else if (colWidthDelta > lastColWidthDelta)
					{
						return bestColCount;
					}
					lastColWidthDelta = colWidthDelta;
				}
				return bestColCount;
			}
		}
		return defaultSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
	/**
	 * Removes itself before recomputing, so it runs once per zero-width computation, and
	 * recomputes from the outer class's remembered spanCount.
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		public SpanUpdateListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout()
		{
			// removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases only
			// have the deprecated removeGlobalOnLayoutListener.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				//noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}
}
