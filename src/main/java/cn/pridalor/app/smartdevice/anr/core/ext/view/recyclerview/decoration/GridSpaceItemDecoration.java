/*
 * Spaces the cells of a grid so that outer sides get a full SPACING (none when bEdge is false) and
 * inner sides get half, which puts SPACING between neighbours. Row and column come from the
 * position and span count; the last row comes from the data list's size.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

public class GridSpaceItemDecoration<T> extends RecyclerView.ItemDecoration
{

	private int SPAN_COUNT;
	private int SPACING;
	private boolean bEdge;        // 是否两边留出距离SPACING
	private int[] ATRRS = new int[]{android.R.attr.listDivider};
	private Drawable m_divider;
	private ArrayList<T> m_data;

	public GridSpaceItemDecoration (Context context, int spanCount, int spacing, boolean bEdge, ArrayList<T> data)
	{
		SPAN_COUNT = spanCount;
		SPACING = spacing;
		this.bEdge = bEdge;
		this.m_data = data;

		TypedArray ta = context.obtainStyledAttributes(ATRRS);
		m_divider = ta.getDrawable(0);
	}

	@Override
	public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		int left, right, top, bottom;
		int pos = parent.getChildAdapterPosition(view);    // item position
		// A view no longer in the adapter reports -1 and keeps its offsets.
		if (pos >= 0)
		{
			int nRow = pos / SPAN_COUNT;
			int nCol = pos % SPAN_COUNT;

			left = (nCol == 0 ? (bEdge ? SPACING : 0) : SPACING / 2);
			right = (nCol + 1 == SPAN_COUNT ? (bEdge ? SPACING : 0) : SPACING / 2);
			top = (nRow == 0 ? (bEdge ? SPACING : 0) : SPACING / 2);
			// With SPAN_COUNT 3, SPACING 10, bEdge true and 7 items, the last row is (7-1)/3 = 2;
			// position 6 is row 2, column 0, so it gets left 10, right 5, top 5, bottom 10.
			bottom = (nRow == (m_data.size() - 1) / SPAN_COUNT ? (bEdge ? SPACING : 0) : SPACING / 2);

			outRect.left = left;
			outRect.right = right;
			outRect.top = top;
			outRect.bottom = bottom;
		}
	}
}
