package androidx.databinding;

import android.view.View;

import com.garrotra.R;
import com.garrotra.databinding.ToastBinding;

/**
 * Written by hand in place of the class the data-binding compiler generates: DataBindingUtil creates it
 * by name and asks it for the binding of each bound layout (only res/layout/toast.xml).
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.toast && "layout/toast_0".equals(view.getTag())) {
            return new ToastBinding(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return "layout/toast_0".equals(tag) ? R.layout.toast : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
