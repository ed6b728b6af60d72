/*
 * Abstract data binding for the activity_home_dfu layout. It holds final references to the
 * layout's views, plus a nested DfuLayoutBinding for the included dfu layout. It has four nullable
 * bindable variables whose getters return the protected fields and whose setters are left
 * abstract. The inflate overloads create the views from R.layout.activity_home_dfu. The bind
 * overloads attach to an existing view, which goes through the data binding mapper, so the root
 * view's tag must be "layout/activity_home_dfu_0" or binding throws. Each overload without a
 * component passes DataBindingUtil.getDefaultComponent() to its overload that takes one.
 */
package com.melretia.fddfusync.gbrone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melretia.fddfusync.gbrone.R;
import com.zendeto.androidlelibrary.ble.SmartDevice;

public abstract class ActivityHomeDfuBinding extends ViewDataBinding {
  @NonNull
  public final CardView cardProgress;

  @NonNull
  public final ConstraintLayout clServer;

  @NonNull
  public final ConstraintLayout clUser;

  /**
   * Holds the binding of the included layout, not a plain view, so its own views are reached
   * through this field.
   */
  @NonNull
  public final DfuLayoutBinding dfu;

  @NonNull
  public final Guideline glVEnd;

  @NonNull
  public final Guideline glVStart;

  @NonNull
  public final AppCompatImageView ivServer;

  @NonNull
  public final AppCompatImageView ivUser;

  @NonNull
  public final Group processGroup;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatTextView tvConnectionStatus;

  @NonNull
  public final AppCompatTextView tvDeviceMac;

  @NonNull
  public final AppCompatTextView tvDeviceName;

  @NonNull
  public final AppCompatTextView tvMessage;

  @NonNull
  public final AppCompatTextView tvServerName;

  @NonNull
  public final AppCompatTextView tvUserName;

  @NonNull
  public final TextView txtDeviceCounter;

  @NonNull
  public final TextView txtRSSI;

  @NonNull
  public final TextView txtScanningTimeOut;

  @NonNull
  public final TextView txtSessionCounter;

  @NonNull
  public final View viewSeparator1;

  @NonNull
  public final View viewSeparator2;

  /**
   * These four fields are null until a setter stores a value. The getters below only read them,
   * and writing them is left to the concrete setters.
   */
  @Bindable
  protected SmartDevice mSmartDevice;

  @Bindable
  protected Integer mConnectionStatus;

  @Bindable
  protected String mMessage;

  @Bindable
  protected Integer mProgress;

  /**
   * _localFieldCount goes to ViewDataBinding, which sizes its observed-field tracking from it. The
   * view arguments are stored as given, in the same order as the fields.
   */
  protected ActivityHomeDfuBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView cardProgress, ConstraintLayout clServer, ConstraintLayout clUser, DfuLayoutBinding dfu,
      Guideline glVEnd, Guideline glVStart, AppCompatImageView ivServer, AppCompatImageView ivUser,
      Group processGroup, ProgressBar progressBar, AppCompatTextView tvConnectionStatus,
      AppCompatTextView tvDeviceMac, AppCompatTextView tvDeviceName, AppCompatTextView tvMessage,
      AppCompatTextView tvServerName, AppCompatTextView tvUserName, TextView txtDeviceCounter,
      TextView txtRSSI, TextView txtScanningTimeOut, TextView txtSessionCounter, View viewSeparator1,
      View viewSeparator2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardProgress = cardProgress;
    this.clServer = clServer;
    this.clUser = clUser;
    this.dfu = dfu;
    this.glVEnd = glVEnd;
    this.glVStart = glVStart;
    this.ivServer = ivServer;
    this.ivUser = ivUser;
    this.processGroup = processGroup;
    this.progressBar = progressBar;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvDeviceMac = tvDeviceMac;
    this.tvDeviceName = tvDeviceName;
    this.tvMessage = tvMessage;
    this.tvServerName = tvServerName;
    this.tvUserName = tvUserName;
    this.txtDeviceCounter = txtDeviceCounter;
    this.txtRSSI = txtRSSI;
    this.txtScanningTimeOut = txtScanningTimeOut;
    this.txtSessionCounter = txtSessionCounter;
    this.viewSeparator1 = viewSeparator1;
    this.viewSeparator2 = viewSeparator2;
  }

  /**
   * Abstract. The concrete subclass decides how a new value reaches the views, and null is
   * allowed.
   */
  public abstract void setSmartDevice(@Nullable SmartDevice smartDevice);

  @Nullable
  public SmartDevice getSmartDevice() {
    return mSmartDevice;
  }

  public abstract void setConnectionStatus(@Nullable Integer connectionStatus);

  @Nullable
  public Integer getConnectionStatus() {
    return mConnectionStatus;
  }

  public abstract void setMessage(@Nullable String message);

  @Nullable
  public String getMessage() {
    return mMessage;
  }

  public abstract void setProgress(@Nullable Integer progress);

  @Nullable
  public Integer getProgress() {
    return mProgress;
  }

  @NonNull
  public static ActivityHomeDfuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityHomeDfuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the inflated layout is added to root. With false, root only supplies
    // layout parameters, if it is not null.
    return ViewDataBinding.<ActivityHomeDfuBinding>inflateInternal(inflater, R.layout.activity_home_dfu, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityHomeDfuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityHomeDfuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller must add the root view itself.
    return ViewDataBinding.<ActivityHomeDfuBinding>inflateInternal(inflater, R.layout.activity_home_dfu, null, false, component);
  }

  @NonNull
  public static ActivityHomeDfuBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityHomeDfuBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind resolves through the mapper, which builds ActivityHomeDfuBindingImpl
    // only when the view's tag matches. The cast then narrows the result to this type.
    return (ActivityHomeDfuBinding)bind(component, view, R.layout.activity_home_dfu);
  }
}
