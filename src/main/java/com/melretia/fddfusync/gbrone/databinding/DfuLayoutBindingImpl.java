/*
 * Builds the DFU panel binding by looking up its progress bar and four text views under root, with
 * no observed fields.
 */
package com.melretia.fddfusync.gbrone.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melretia.fddfusync.gbrone.R;

/**
 * Finds the dfu_layout views by id. There is nothing to bind.
 */
public class DfuLayoutBindingImpl extends DfuLayoutBinding {

  public DfuLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Root is the panel's own root, so each id is found inside it, in the order of the base
    // constructor.
    super(bindingComponent, root, 0,
        root.findViewById(R.id.pbDfu),
        root.findViewById(R.id.tvDfuDevice),
        root.findViewById(R.id.tvDfuFirmware),
        root.findViewById(R.id.tvDfuResult),
        root.findViewById(R.id.tvDfuStatus));
  }

  @Override
  protected void executeBindings() {
  }
}
