/*
 * Builds the login binding by looking up every view under the given root and passing them, with
 * zero observed fields, to the base constructor.
 */
package com.melretia.fddfusync.gbrone.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melretia.fddfusync.gbrone.R;

/**
 * Finds the activity_login views by id. There is nothing to bind.
 */
public class ActivityLoginBindingImpl extends ActivityLoginBinding {

  public ActivityLoginBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The order must match the base parameters; llay_change_language is the one snake_case id and
    // is stored as llayChangeLanguage.
    super(bindingComponent, root, 0,
        root.findViewById(R.id.edtPassword),
        root.findViewById(R.id.edtUserName),
        root.findViewById(R.id.enableLogs),
        root.findViewById(R.id.hubMacAddress),
        root.findViewById(R.id.linkToVersion),
        root.findViewById(R.id.llay_change_language),
        root.findViewById(R.id.loginBtn),
        root.findViewById(R.id.txtChangeLanguage),
        root.findViewById(R.id.txtServerSelect));
  }

  @Override
  protected void executeBindings() {
  }
}
