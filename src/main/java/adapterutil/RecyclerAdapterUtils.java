package adapterutil;

import androidx.recyclerview.widget.RecyclerView;

import decorator.ListShadowDecorator;

/** Helpers for adapters wrapped by ListShadowDecorator. */
public final class RecyclerAdapterUtils {

    private RecyclerAdapterUtils() {}

    /** Releases every wrapper in the chain, from the outermost in. */
    public static void releaseAll(RecyclerView.Adapter adapter) {
        while (adapter instanceof ListShadowDecorator.WrapperAdapter) {
            ListShadowDecorator.WrapperAdapter wrapper = (ListShadowDecorator.WrapperAdapter) adapter;
            adapter = wrapper.getWrappedAdapter();
            wrapper.release();
        }
    }
}
