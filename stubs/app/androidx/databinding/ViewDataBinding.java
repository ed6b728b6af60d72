package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding runtime's base binding class (androidx.databinding, not served
 * by any registry). It holds the layout's root view; a subclass changes its bindable values,
 * calls {@link #requestRebind()}, and the new values reach the views on the main thread in
 * {@link #executeBindings()}, as the real runtime does on the next frame.
 */
public abstract class ViewDataBinding {

    private final View mRoot;
    private final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mPendingRebind = false;
    private final Runnable mRebindRunnable = () -> {
        synchronized (this) {
            mPendingRebind = false;
        }
        executeBindings();
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.mRoot = root;
    }

    /**
     * The outermost view of the layout.
     */
    public View getRoot() {
        return mRoot;
    }

    /**
     * Writes the values that changed since the last call into the views.
     */
    protected abstract void executeBindings();

    /**
     * Schedules {@link #executeBindings()} on the main thread, once for any number of changes
     * made before it runs.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mUIThreadHandler.post(mRebindRunnable);
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }
}
