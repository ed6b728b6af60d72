package androidx.databinding;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data-binding runtime's entry point (androidx.databinding, not served by any
 * registry). It inflates a layout and hands its root to the app's mapper, the generated
 * {@code <package>.DataBinderMapperImpl}, and then to the mappers that one depends on; the
 * mapper checks the root's "layout/<name>_0" tag and builds the binding.
 */
public class DataBindingUtil {

    private static List<DataBinderMapper> sMappers = null;

    private DataBindingUtil() {
    }

    /**
     * The component given to bindings made without one: none, as the app sets no default.
     */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    /**
     * Sets the activity's content to the layout and returns the binding of its root.
     */
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bind(getDefaultComponent(), content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        boolean attached = parent != null && attachToParent;
        int index = attached ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attached) {
            view = parent.getChildAt(index);
        }
        return bind(bindingComponent, view, layoutId);
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        for (DataBinderMapper mapper : mappers(root.getContext())) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return null;
    }

    private static synchronized List<DataBinderMapper> mappers(Context context) {
        if (sMappers == null) {
            String name = context.getPackageName() + ".DataBinderMapperImpl";
            try {
                DataBinderMapper appMapper = (DataBinderMapper) Class.forName(name).getDeclaredConstructor().newInstance();
                List<DataBinderMapper> mappers = new ArrayList<>();
                mappers.add(appMapper);
                mappers.addAll(appMapper.collectDependencies());
                sMappers = mappers;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No data-binding mapper " + name, e);
            }
        }
        return sMappers;
    }
}
