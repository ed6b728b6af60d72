package com.melretia.fddfusync.gbrone.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.melretia.fddfusync.gbrone.R;

/**
 * Binding for the dfu_layout panel, included in activity_home_dfu with the id dfu. It has no
 * bindable values; the home screen sets its views directly.
 */
public abstract class DfuLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar pbDfu;

  @NonNull
  public final TextView tvDfuDevice;

  @NonNull
  public final TextView tvDfuFirmware;

  @NonNull
  public final TextView tvDfuResult;

  @NonNull
  public final TextView tvDfuStatus;

  protected DfuLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar pbDfu, TextView tvDfuDevice, TextView tvDfuFirmware, TextView tvDfuResult,
      TextView tvDfuStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.pbDfu = pbDfu;
    this.tvDfuDevice = tvDfuDevice;
    this.tvDfuFirmware = tvDfuFirmware;
    this.tvDfuResult = tvDfuResult;
    this.tvDfuStatus = tvDfuStatus;
  }

  @Deprecated
  public static DfuLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // Resolves through DataBinderMapperImpl, which throws if the view's tag is not
    // "layout/dfu_layout_0".
    return (DfuLayoutBinding)bind(component, view, R.layout.dfu_layout);
  }
}
