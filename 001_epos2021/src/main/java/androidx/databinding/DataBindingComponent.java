package androidx.databinding;

/**
 * Written by hand: the data-binding compiler generates this interface (one getter per binding-adapter
 * class); the app's layouts use no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
