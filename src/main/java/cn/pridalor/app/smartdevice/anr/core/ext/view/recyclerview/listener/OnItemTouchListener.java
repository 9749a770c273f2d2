/*
 * Turns raw touches on a RecyclerView into item tap and long-press callbacks. Every event offered
 * for interception is fed to a gesture detector built in the constructor. When the detector
 * recognizes a single tap or a long press, the child under the touch point is looked up and its
 * adapter position is passed to the subclass hooks. Interception always returns false, so the
 * RecyclerView and its children still receive every event.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnItemTouchListener extends RecyclerView.SimpleOnItemTouchListener
{
	private RecyclerView m_recyclerView;
	private GestureDetectorCompat m_gestureDetector;
	
	public OnItemTouchListener(RecyclerView recyclerView)
	{
		m_recyclerView = recyclerView;
		m_gestureDetector =
				new GestureDetectorCompat(recyclerView.getContext(),
										  new GestureDetector.SimpleOnGestureListener() {
											  @Override
											  public boolean onSingleTapUp(MotionEvent event)
											  {
												  View childView = m_recyclerView.findChildViewUnder(event.getX(), event.getY());
												  if (null != childView)
												  {
													  RecyclerView.ViewHolder viewHolder = m_recyclerView.getChildViewHolder(childView);
													  // getAdapterPosition is negative while the holder
													  // has no settled adapter position, so touches on
													  // such an item produce no callback.
													  int nPos = viewHolder.getAdapterPosition();
													  if (0 <= nPos)
													  {
														  onItemClick(viewHolder, nPos);
													  }
												  }
												  
												  // Returning true only reports the tap to the
												  // detector; the result of onInterceptTouchEvent is
												  // unaffected.
												  return true;
											  }
	
											  @Override
											  public void onLongPress(MotionEvent event)
											  {
												  View childView = m_recyclerView.findChildViewUnder(event.getX(), event.getY());
												  if (null != childView)
												  {
													  RecyclerView.ViewHolder viewHolder = m_recyclerView.getChildViewHolder(childView);
													  int nPos = viewHolder.getAdapterPosition();
													  if (0 <= nPos)
													  {
														  onItemLongClick(viewHolder, nPos);
													  }
												  }
											  }
										  });
	}
	
	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
	{
		m_gestureDetector.onTouchEvent(motionEvent);
		return false;
	}
	
	public abstract void onItemClick(RecyclerView.ViewHolder viewHolder, int nPos);
	public void onItemLongClick(RecyclerView.ViewHolder viewHolder, int nPos){}
}
