/*
 * Keeps one final reference per login-screen view, set once by the protected constructor from
 * whatever a subclass passes. ActivityLoginBindingImpl supplies each view through an id lookup,
 * and the base ViewDataBinding receives the root.
 */
package com.melretia.fddfusync.gbrone.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for the activity_login layout. It has no bindable values; the screen sets its views
 * directly.
 */
public abstract class ActivityLoginBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatEditText edtPassword;

  @NonNull
  public final AppCompatEditText edtUserName;

  @NonNull
  public final ImageView enableLogs;

  @NonNull
  public final TextView hubMacAddress;

  @NonNull
  public final TextView linkToVersion;

  @NonNull
  public final LinearLayout llayChangeLanguage;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final TextView txtChangeLanguage;

  @NonNull
  public final TextView txtServerSelect;

  /**
   * _localFieldCount is the number of observable values the binding tracks; the subclass passes 0.
   */
  protected ActivityLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatEditText edtPassword, AppCompatEditText edtUserName, ImageView enableLogs,
      TextView hubMacAddress, TextView linkToVersion, LinearLayout llayChangeLanguage,
      Button loginBtn, TextView txtChangeLanguage, TextView txtServerSelect) {
    // Arguments are stored in parameter order, and several share the type TextView, so swapping
    // two of them in a caller compiles yet wires the wrong view.
    super(_bindingComponent, _root, _localFieldCount);
    this.edtPassword = edtPassword;
    this.edtUserName = edtUserName;
    this.enableLogs = enableLogs;
    this.hubMacAddress = hubMacAddress;
    this.linkToVersion = linkToVersion;
    this.llayChangeLanguage = llayChangeLanguage;
    this.loginBtn = loginBtn;
    this.txtChangeLanguage = txtChangeLanguage;
    this.txtServerSelect = txtServerSelect;
  }
}
