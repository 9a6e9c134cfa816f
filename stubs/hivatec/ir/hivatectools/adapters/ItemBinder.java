// A small stand-in for ItemBinder of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.adapters;

/**
 * One row of a {@link HivaRecyclerAdapter}: its layout id (also its view type, so it may depend on
 * the item's state) and how it fills a holder of that layout.
 */
public interface ItemBinder {

    int getResourceId();

    /** {@code listener} is what the adapter was given for this item's class, or null. */
    void bindToHolder(ItemHolder holder, Object listener);
}
