/*
 * Builds RecyclerView rows of several fixed kinds from a list of ListItem entries, picking each
 * row's layout from the entry's type and from whether rows should show an icon. getItemViewType
 * turns an entry's type into an int, and onCreateViewHolder maps that int back to inflate the
 * matching layout and wrap it in a holder. Every holder extends BaseViewHolder, which looks up the
 * shared child views and routes taps, long presses and switch toggles to the single
 * OnItemClickListener set on the adapter. The list is kept as the same object the caller passed,
 * so the caller's later edits are what getItemCount reports.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;

import java.util.ArrayList;

public class VarietyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

	/**
	 * Receives row events; pos is the holder's own position field, not a position looked up from
	 * RecyclerView when the event happens.
	 */
	public interface OnItemClickListener
	{
		void onItemClick (View view, int pos);

		void onItemCheckedChange (CompoundButton compoundButton, boolean bIsChecked, int pos);

		void onItemLongClick (View view, int pos);
	}

	/**
	 * Shared by every holder of this adapter; it may be null, and the holders then drop the event.
	 */
	protected OnItemClickListener onItemClickListener;

	public void setOnItemClickListener (OnItemClickListener listener)
	{
		this.onItemClickListener = listener;
	}

	protected LayoutInflater m_inflater;
	protected Context m_ctx;
	/**
	 * Chooses between the layout with an icon and the one without for each row kind.
	 */
	protected boolean m_hasIcon;
	protected ArrayList<ListItem> m_data;

	/**
	 * The inflater is made from the given context once, here, and reused for every row.
	 */
	public VarietyRecyclerAdapter (Context context, ArrayList<ListItem> data, boolean hasIcon)
	{
		this.m_ctx = context;
		this.m_inflater = LayoutInflater.from(m_ctx);
		this.m_data = data;
		this.m_hasIcon = hasIcon;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		View view;
		BaseViewHolder viewHolder;

		// viewType comes from getItemViewType below, so TYPE.valueOf must accept every value
		// TYPE.value() returns; a type not listed in this switch gives a null holder.
		switch (ListItem.TYPE.valueOf(viewType))
		{
		case DIVIDE:
		{
			view = m_inflater.inflate(R.layout.cmn_item_divide, parent, false);
			viewHolder = new DivideViewHolder(view);
		}
		break;

		case SWITCH:
		{
			view = m_inflater.inflate(m_hasIcon ? R.layout.cmn_item_switch : R.layout.cmn_item_switch_noicon, parent, false);
			viewHolder = new SwitchViewHolder(view);
		}
		break;

		case LABEL:
		{
			view = m_inflater.inflate(m_hasIcon ? R.layout.cmn_item_label : R.layout.cmn_item_label, parent, false);
			viewHolder = new LabelViewHolder(view);
		}
		break;

		case TEXT:
		{
			view = m_inflater.inflate(m_hasIcon ? R.layout.cmn_item_text : R.layout.cmn_item_text_noicon, parent, false);
			viewHolder = new TextViewHolder(view);
		}
		break;

		case NEXT:
		{
			view = m_inflater.inflate(m_hasIcon ? R.layout.cmn_item_next : R.layout.cmn_item_next_noicon, parent, false);
			viewHolder = new NextViewHolder(view);
		}
		break;

		case TEXT_WARN:
		{
			view = m_inflater.inflate(m_hasIcon ? R.layout.cmn_item_text_warn : R.layout.cmn_item_text_warn_noicon, parent, false);
			viewHolder = new TextWarnViewHolder(view);
		}
		break;

		case NEXT_WARN:
		{
			view = m_inflater.inflate(m_hasIcon ? R.layout.cmn_item_next_warn : R.layout.cmn_item_next_warn_noicon, parent, false);
			viewHolder = new NextWarnViewHolder(view);
		}
		break;

		case RADIO:
		{
			view = m_inflater.inflate(m_hasIcon ? R.layout.cmn_item_radiobox : R.layout.cmn_item_radiobox_noicon, parent, false);
			viewHolder = new RadioBoxViewHolder(view);
		}
		break;

		case CHECK:
		{
			view = m_inflater.inflate(m_hasIcon ? R.layout.cmn_item_checkbox : R.layout.cmn_item_checkbox_noicon, parent, false);
			viewHolder = new CheckBoxViewHolder(view);
		}
		break;

		default:
		{
			viewHolder = null;
		}
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder (final RecyclerView.ViewHolder recyclerViewHolder, int position)
	{
	}

	@Override
	public int getItemCount ()
	{
		return m_data.size();
	}

	@Override
	public int getItemViewType (int position)
	{
		// The entry's type decides the row kind, so RecyclerView only recycles a holder into
		// entries of the same type.
		return m_data.get(position).type.value();
	}

	/**
	 * Looks up children by shared ids; a layout that lacks one of them leaves that field null,
	 * since findViewById returns null for a missing id.
	 */
	public class BaseViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Read by all three listeners but never assigned in this class, so the code that binds a
		 * holder has to set it to the row's index.
		 */
		public int position;
		public AppCompatImageView iv1;
		public AppCompatTextView tv1, tv2;
		public SwitchCompat switcher;

		public BaseViewHolder (View itemView)
		{
			super(itemView);

			iv1 = (AppCompatImageView) itemView.findViewById(R.id.iv1);
			tv1 = (AppCompatTextView) itemView.findViewById(R.id.tv1);
			tv2 = (AppCompatTextView) itemView.findViewById(R.id.tv2);
			switcher = (SwitchCompat) itemView.findViewById(R.id.switcher);

			// Rows whose layout has no switcher view get no toggle listener.
			if (switcher != null)
			{
				switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged (CompoundButton compoundButton, boolean bIsChecked)
					{
						// Disabling the button while the listener runs makes any nested change
						// fired from inside the callback, for example by a setChecked call, fail
						// this isEnabled test and be ignored, so one toggle yields one callback.
						if (compoundButton.isEnabled())
						{
							compoundButton.setEnabled(false);

							if (onItemClickListener != null)
							{
								onItemClickListener.onItemCheckedChange(compoundButton, bIsChecked, position);
							}

							compoundButton.setEnabled(true);
						}
					}
				});
			}

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick (View view)
				{
					// Same guard as for the switch: a click raised again while the listener runs
					// is ignored because the view is disabled until it returns.
					if (view.isEnabled())
					{
						view.setEnabled(false);

						if (onItemClickListener != null)
						{
							onItemClickListener.onItemClick(view, position);
						}

						view.setEnabled(true);
					}
				}
			});

			itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick (View view)
				{
					if (view.isEnabled())
					{
						view.setEnabled(false);

						if (onItemClickListener != null)
						{
							onItemClickListener.onItemLongClick(view, position);
						}

						view.setEnabled(true);
					}

					// Returning false leaves the long press unconsumed, so Android may also
					// deliver a normal click when the finger lifts.
					return false;
				}
			});
		}
	}

	//region seperator of different item

	public class DivideViewHolder extends BaseViewHolder
	{
		public DivideViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	protected class SwitchViewHolder extends BaseViewHolder
	{
		public SwitchViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	protected class LabelViewHolder extends BaseViewHolder
	{
		public LabelViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	protected class TextViewHolder extends BaseViewHolder
	{
		public TextViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	protected class NextViewHolder extends BaseViewHolder
	{
		public NextViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	protected class TextWarnViewHolder extends BaseViewHolder
	{
		public TextWarnViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	protected class NextWarnViewHolder extends BaseViewHolder
	{
		public NextWarnViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	protected class RadioBoxViewHolder extends BaseViewHolder
	{
		public RadioBoxViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	protected class CheckBoxViewHolder extends BaseViewHolder
	{
		public CheckBoxViewHolder (View itemView)
		{
			super(itemView);
		}
	}

	//endregion
}
