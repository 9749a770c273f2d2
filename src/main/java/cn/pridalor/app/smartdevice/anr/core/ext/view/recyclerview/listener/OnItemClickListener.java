/*
 * Callbacks for a tap and a long press on a list item, given its holder and position.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener;

import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;

public interface OnItemClickListener
{
	public void onItemClick(RecyclerViewHolder viewHolder, int nPos);
	public void onItemLongClick(RecyclerViewHolder viewHolder, int nPos);
}
