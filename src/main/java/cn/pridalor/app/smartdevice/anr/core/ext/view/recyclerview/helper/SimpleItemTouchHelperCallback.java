/*
 * Tells an ItemTouchHelper which drags and swipes a RecyclerView allows, and passes finished moves
 * and swipes to a listener that is expected to update the data. getMovementFlags picks the flags
 * from whether the layout shows a single column; setMoveSwipe and setSwipeDirect change them for
 * later gestures. By default items can be dragged but not swiped, in both swipe directions once
 * swiping is on.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.helper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback
{

	public interface OnMoveAndSwipedListener
	{
		void onItemMove (int fromPosition, int toPosition);

		void onItemSwiped (int position);
	}

	private OnMoveAndSwipedListener m_listener;
	private boolean m_bMove, m_bSwipe;
	private boolean m_bSwipeLeft, m_bSwipeRight;

	public SimpleItemTouchHelperCallback (OnMoveAndSwipedListener listener)
	{
		m_bMove = true;
		m_bSwipe = false;
		m_bSwipeLeft = true;
		m_bSwipeRight = true;
		this.m_listener = listener;
	}

	public void setMoveSwipe (boolean bMove, boolean bSwipe)
	{
		m_bMove = bMove;
		m_bSwipe = bSwipe;
	}

	public void setSwipeDirect (boolean bLeft, boolean bRight)
	{
		m_bSwipeLeft = bLeft;
		m_bSwipeRight = bRight;
	}

	/**
	 * 回调RecyclerView的Item的方法
	 */
	@Override
	public int getMovementFlags (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
	{
		int dragFlags = 0;
		int swipeFlags = 0;
		// True for a plain LinearLayoutManager of either orientation and for grid managers with
		// one span; any other manager is treated as multi-column.
		boolean bSimpleLine = false;
		// GridLayoutManager extends LinearLayoutManager, so it is excluded here to reach its own branch
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager
				&& !(recyclerView.getLayoutManager() instanceof GridLayoutManager))
		{
			bSimpleLine = true;
		}
		else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)
		{
			StaggeredGridLayoutManager mgr = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
			bSimpleLine = mgr.getSpanCount() == 1;
		}
		else if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
		{
			GridLayoutManager mgr = (GridLayoutManager) recyclerView.getLayoutManager();
			bSimpleLine = mgr.getSpanCount() == 1;
		}

		// Single-column lists drag up and down and may swipe sideways; END and START mean right
		// and left in a left-to-right layout.
		if (bSimpleLine)
		{
			dragFlags = (m_bMove ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0);
			if (m_bSwipe)
			{
				if (m_bSwipeRight)
				{
					swipeFlags |= ItemTouchHelper.END;
				}
				if (m_bSwipeLeft)
				{
					swipeFlags |= ItemTouchHelper.START;
				}
			}
		}
		else
		{
			// Multi-column grids drag in all four directions but never swipe, since swipeFlags
			// stays 0 here.
			dragFlags = (m_bMove ? ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0);
		}

		return makeMovementFlags(dragFlags, swipeFlags);
	}

	/**
	 * 回调RecyclerView的Item的方法，当拖拽改变位置的时候触发
	 */
	@Override
	public boolean onMove (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
	{
		if (m_bMove)
		{
			m_listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
		}

		// With m_bMove false the drag flags are 0 so no drag starts; returning true tells
		// ItemTouchHelper the listener has moved the item.
		return true;
	}

	/**
	 * 回调RecyclerView的Item的方法，当拖拽删除的时候触发
	 */
	@Override
	public void onSwiped (RecyclerView.ViewHolder viewHolder, int direction)
	{
		// Swipes only start when swipe flags were set, which needs m_bSwipe true, so this check
		// repeats that rule.
		if (m_bSwipe)
		{
			m_listener.onItemSwiped(viewHolder.getAdapterPosition());
		}
	}

}
