package androidx.databinding;

/**
 * Stand-in for the data-binding runtime's component interface (androidx.databinding, not served
 * by any registry). A component would supply instance binding adapters; this app's adapters are
 * all static, so the interface has no methods.
 */
public interface DataBindingComponent {
}
