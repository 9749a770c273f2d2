/*
 * Puts a gap of space pixels above each list item but the first; with bPositive false the offset
 * is negative, pulling each item up over the previous one by that amount.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearSpaceItemDecoration extends RecyclerView.ItemDecoration
{
	private int space;

	private boolean bPositive = true;

	public LinearSpaceItemDecoration (int space)
	{
		this.space = space;
	}

	public LinearSpaceItemDecoration (int space, boolean bPositive)
	{
		this.space = space;
		this.bPositive = bPositive;
	}

	@Override
	public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		if (parent.getChildPosition(view) != 0)
		{
			if (bPositive)
			{
				outRect.top = space;
			}
			else
			{
				outRect.top = -space;
			}
		}
	}
}
