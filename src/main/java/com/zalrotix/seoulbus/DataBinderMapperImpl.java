/*
 * Builds data-binding objects for two layouts. A layout resource ID is first turned into a small
 * local index, then the root view's tag is checked, and only then is the matching binding class
 * constructed. Separate tables map tag strings back to layout IDs and binding-resource indices to
 * names.
 */
package com.zalrotix.seoulbus;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import databinding.AgreementBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Local indices start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 means
     * the layout is not one of these two.
     */
    private static final SparseIntArray layoutIdMap = new SparseIntArray(2);

    static {
        layoutIdMap.put(R.layout.activity_agreement, 1);
        layoutIdMap.put(R.layout.activity_terms_and_conditions, 2);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The library's base-adapter mapper is returned as the only dependency of this mapper.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = layoutIdMap.get(layoutId);
        // An unknown layout ID gives 0 here, so every tag check is skipped and null is returned.
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // The tag must match the exact "layout/<name>_0" string for its layout. For example,
            // the activity_agreement layout gives index 1, and any other tag on that view throws
            // IllegalArgumentException rather than returning null.
            switch (localizedLayoutId) {
                case 1:
                    if ("layout/activity_agreement_0".equals(tag)) {
                        return new AgreementBinding(component, view);
                    }
                    throw new IllegalArgumentException(
                            "The tag for activity_agreement is invalid. Received: " + tag);
                case 2:
                    if ("layout/activity_terms_and_conditions_0".equals(tag)) {
                        return new com.zalrotix.seoulbus.databinding.TermsBinding(component, view);
                    }
                    throw new IllegalArgumentException(
                            "The tag for activity_terms_and_conditions is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null or unrecognised tag maps to 0, the same "no layout" value that getDataBinder
        // treats as unknown.
        if (tag == null) {
            return 0;
        }
        Integer layoutId = LayoutIdMap.layoutIds.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Null or empty arrays return null before any lookup. Only the first view's tag is
        // examined, and an untagged first view of a known layout throws.
        if (views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Index 0 resolves to "_all"; any other index yields null from the SparseArray.
        return BrIdNames.brNames.get(localId);
    }

    private static class BrIdNames {

        static final SparseArray<String> brNames = new SparseArray<String>(1);

        static {
            brNames.put(0, "_all");
        }
    }

    private static class LayoutIdMap {

        static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(2);

        static {
            layoutIds.put("layout/activity_agreement_0", R.layout.activity_agreement);
            layoutIds.put("layout/activity_terms_and_conditions_0", R.layout.activity_terms_and_conditions);
        }
    }
}
