// A small stand-in for HivaRecyclerAdapter of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter over a list of {@link ItemBinder}s of mixed classes. The view type of a row is its item's
 * layout id. Listeners are kept per item class: the items listener is handed to bindToHolder, the
 * click listener gets taps on the whole row. The list is raw, as callers store any item in it and
 * replace it with lists of their own types; setItems keeps the given list, it does not copy it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class HivaRecyclerAdapter extends RecyclerView.Adapter<ItemHolder> {

    private ArrayList items;
    private final HashMap<Class, Object> itemsListeners = new HashMap<>();
    private final HashMap<Class, OnItemClickListener> clickListeners = new HashMap<>();

    public HivaRecyclerAdapter() {
        this(null);
    }

    public HivaRecyclerAdapter(List<?> items) {
        this.items = items == null ? new ArrayList() : new ArrayList(items);
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(Object item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(List list) {
        if (list != null) {
            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void removeItem(Object item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Rebinds, so rows bound before the listener was set get it too. */
    public void setItemsListener(Class cls, Object listener) {
        itemsListeners.put(cls, listener);
        notifyDataSetChanged();
    }

    public <T> void setOnItemClickListener(Class<T> cls, OnItemClickListener<T> listener) {
        clickListeners.put(cls, listener);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return ((ItemBinder) items.get(position)).getResourceId();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final Object item = items.get(position);
        ((ItemBinder) item).bindToHolder(holder, itemsListeners.get(item.getClass()));
        final OnItemClickListener listener = clickListeners.get(item.getClass());
        if (listener != null)
            holder.itemView.setOnClickListener(v -> listener.onItemClicked(item, holder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
