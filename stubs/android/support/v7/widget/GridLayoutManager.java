// Stand-in for the Android support library's GridLayoutManager, which no registry here serves:
// it only keeps the span count, with the members that this project calls.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager
{
	private int spanCount;
	
	public GridLayoutManager(Context context, int spanCount)
	{
		setSpanCount(spanCount);
	}
	
	/**
	 * Takes any value; the library throws below 1.
	 */
	public void setSpanCount(int spanCount)
	{
		this.spanCount = spanCount;
	}
	
	public int getSpanCount()
	{
		return spanCount;
	}
}
