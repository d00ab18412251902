package com.garrotra.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Written by hand in place of the binding the data-binding compiler generates for res/layout/toast.xml
 * (aapt v1 links only plain layouts, so the layout carries binding tags instead of a data section).
 * Variables: message, icon (drawable id), doNotTint (keep the icon's own colours), shadowColor
 * (background drawable id) and textColor (colour id of the text and the icon tint).
 */
public class ToastBinding extends ViewDataBinding {
    public final ImageView ivIcon;
    public final TextView tvMessage;

    private String message;
    private int icon, shadowColor, textColor;
    private boolean doNotTint;
    private boolean dirty = true;

    public ToastBinding(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 3, null, null));
    }

    private ToastBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        ivIcon = (ImageView) bindings[1];
        tvMessage = (TextView) bindings[2];
        ivIcon.setTag(null);
        tvMessage.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; markDirty(); }
    public int getIcon() { return icon; }
    public void setIcon(int icon) { this.icon = icon; markDirty(); }
    public boolean getDoNotTint() { return doNotTint; }
    public void setDoNotTint(boolean doNotTint) { this.doNotTint = doNotTint; markDirty(); }
    public int getShadowColor() { return shadowColor; }
    public void setShadowColor(int shadowColor) { this.shadowColor = shadowColor; markDirty(); }
    public int getTextColor() { return textColor; }
    public void setTextColor(int textColor) { this.textColor = textColor; markDirty(); }

    private void markDirty() {
        synchronized (this) { dirty = true; }
        requestRebind();
    }

    @Override
    public void invalidateAll() {
        markDirty();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) { return dirty; }
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) { dirty = false; }
        View root = getRoot();
        if (shadowColor != 0) root.setBackground(getDrawableFromResource(root, shadowColor));
        tvMessage.setText(message);
        if (textColor != 0) tvMessage.setTextColor(getColorFromResource(tvMessage, textColor));
        if (icon != 0) ivIcon.setImageDrawable(getDrawableFromResource(ivIcon, icon));
        ivIcon.setImageTintList(doNotTint || textColor == 0 ? null : getColorStateListFromResource(ivIcon, textColor));
    }
}
