// A small stand-in for OnItemClickListener of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.adapters;

/**
 * Tap on a whole row whose item is of type {@code T}.
 */
public interface OnItemClickListener<T> {

    void onItemClicked(T item, ItemHolder holder);
}
