/*
 * Holds the two check boxes of the dialog_device_selection layout in final fields set once by the
 * constructor, and inflates that layout through the data binding runtime with its default binding
 * component.
 */
package com.melretia.fddfusync.gbrone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melretia.fddfusync.gbrone.R;

/**
 * Binding for the dialog_device_selection layout: one check box per device type to service.
 */
public abstract class DialogDeviceSelectionBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox cbFFMB;

  @NonNull
  public final CheckBox cbGBR1;

  protected DialogDeviceSelectionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox cbFFMB, CheckBox cbGBR1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cbFFMB = cbFFMB;
    this.cbGBR1 = cbGBR1;
  }

  @NonNull
  public static DialogDeviceSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with a null parent and not attached, so the caller must add the returned root view
    // wherever it is shown.
    return ViewDataBinding.<DialogDeviceSelectionBinding>inflateInternal(inflater, R.layout.dialog_device_selection, null, false, DataBindingUtil.getDefaultComponent());
  }
}
