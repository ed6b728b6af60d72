/*
 * Builds the device selection binding from the two check boxes found under root, with no observed
 * fields.
 */
package com.melretia.fddfusync.gbrone.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melretia.fddfusync.gbrone.R;

/**
 * Finds the dialog_device_selection views by id. There is nothing to bind.
 */
public class DialogDeviceSelectionBindingImpl extends DialogDeviceSelectionBinding {

  public DialogDeviceSelectionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Argument order follows the base constructor: cbFFMB first, then cbGBR1.
    super(bindingComponent, root, 0,
        root.findViewById(R.id.cbFFMB),
        root.findViewById(R.id.cbGBR1));
  }

  @Override
  protected void executeBindings() {
  }
}
