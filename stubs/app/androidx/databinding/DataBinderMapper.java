package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the data-binding runtime's mapper base class (androidx.databinding, not served by
 * any registry): turns an inflated layout root into its binding object.
 */
public abstract class DataBinderMapper {

    /**
     * Returns the binding for a layout whose root is view, or null if this mapper does not know
     * the layout.
     */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    /**
     * Returns the binding for a layout with several root views (a merge layout), or null.
     */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

    /**
     * Returns the layout id that a root tag such as "layout/activity_login_0" stands for, or 0.
     */
    public abstract int getLayoutId(String tag);

    /**
     * Returns the name of a bindable property id, or null.
     */
    public abstract String convertBrIdToString(int id);

    /**
     * Mappers of the libraries this one depends on; they are asked when this one knows nothing.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
