package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.helper.SimpleItemTouchHelperCallback;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;

import java.util.Collections;
import java.util.List;

public abstract class BaseRecyclerAdapter<T>
        extends RecyclerView.Adapter<RecyclerViewHolder>
        implements SimpleItemTouchHelperCallback.OnMoveAndSwipedListener {
    /**
     * The caller's list is stored by reference. Outside changes to it need a matching notify call.
     */
    protected final List<T> m_data;
    protected final Context m_ctx;
    protected LayoutInflater m_inflater;

    private OnItemClickListener m_listener;

    protected BaseRecyclerAdapter(final Context context, List<T> data) {
        m_data = data;
        m_ctx = context;
        m_inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        m_listener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return m_listener;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerViewHolder holder = new RecyclerViewHolder(
                m_ctx,
                m_inflater.inflate(getItemLayoutId(viewType), parent, false)
        );

        // Click listeners are attached only if set before a holder is created. Setting one later
        // does not reach existing holders.
        if ( m_listener != null ) {
            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // getItemPos() holds the position from the last bind, and moves and removals
                    // do not rebind, so the row's place in the last layout, the one the user
                    // tapped, is taken instead.
                    m_listener.onItemClick(holder, holder.getLayoutPosition());
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    m_listener.onItemLongClick(holder, holder.getLayoutPosition());
                    // Returning false leaves the long press unconsumed, so the normal click can
                    // still fire.
                    return false;
                }
            });
        }

        bindListeners(holder);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        holder.setItemPos(position);

        bindData(holder, position);
    }

    @Override
    public int getItemCount() {
        return m_data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so getItemLayoutId receives the position and holders
        // are not shared between positions.
        return position;
    }

    @Override
    public void onItemMove(int from, int to) {
        // Only the two items are exchanged. A drag across several rows arrives as successive
        // adjacent moves.
        Collections.swap(m_data, from, to);

        notifyItemMoved(from, to);
    }

    @Override
    public void onItemSwiped(int position) {
        remove(position);
    }

    public void add(int position, T item) {
        m_data.add(position, item);

        notifyItemInserted(position);
    }

    public void add(T item) {
        m_data.add(item);

        // The new item's index; for example, size 5 after the add gives 4.
        notifyItemInserted(m_data.size() - 1);
    }

    public T remove(int position) {
        T t = m_data.remove(position);

        notifyItemRemoved(position);
        return t;
    }

    public T remove(T item) {
        // An item not in the list gives index -1, which is passed to remove(int) unchanged.
        return remove(m_data.indexOf(item));
    }

    /**
     * @note You should impl this in subclasses.
     * @return The layout id of item view.
     */
    public abstract int getItemLayoutId(int viewType);

    /**
     * @note Subclasses may override this to bind listeners.
     * @param holder You should call `holder.getView(...)` to bind listeners.
     */
    public void bindListeners(RecyclerViewHolder holder) {
    }

    /**
     * @note You should impl this in subclasses.
     * @param holder You should call `holder.getView(...)` to bind views.
     */
    public abstract void bindData(RecyclerViewHolder holder, int position);
}
