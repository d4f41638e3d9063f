// Stand-in for the Android support library's RecyclerView, a large UI component that no registry here
// serves: a plain ViewGroup that tells its layout manager when it is attached to and detached from a
// window, with only the members that this project calls. No adapter, no child layout.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup
{
	private final Recycler recycler = new Recycler();
	private LayoutManager layoutManager;
	
	public RecyclerView(Context context)
	{
		super(context);
	}
	
	/**
	 * Unlike the library, a manager set while attached gets no onAttachedToWindow call.
	 */
	public void setLayoutManager(LayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
	}
	
	public LayoutManager getLayoutManager()
	{
		return layoutManager;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (null != layoutManager)
			layoutManager.onAttachedToWindow(this);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (null != layoutManager)
			layoutManager.onDetachedFromWindow(this, recycler);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
	}
	
	public static abstract class LayoutManager
	{
		public void onAttachedToWindow(RecyclerView view)
		{
		}
		
		public void onDetachedFromWindow(RecyclerView view, Recycler recycler)
		{
		}
	}
	
	public static final class Recycler
	{
	}
}
