/*
 * Maps layout resource ids and root-view tags to the binding classes of four layouts.
 * getDataBinder turns a layout resource id into a local index from 1 to 4, checks the root view's
 * tag, and builds the matching binding implementation. getLayoutId maps a tag back to its resource
 * id, and convertBrIdToString maps a BR id to its property name. All lookup tables are static and
 * filled once when their class is initialised. collectDependencies adds the data binding library's
 * base adapters mapper.
 */
package com.melretia.fddfusync.gbrone;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melretia.fddfusync.gbrone.databinding.ActivityHomeDfuBindingImpl;
import com.melretia.fddfusync.gbrone.databinding.ActivityLoginBindingImpl;
import com.melretia.fddfusync.gbrone.databinding.DfuLayoutBindingImpl;
import com.melretia.fddfusync.gbrone.databinding.DialogDeviceSelectionBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
   * mean "layout not handled here".
   */
  private static final int LAYOUT_ACTIVITYHOMEDFU = 1;

  private static final int LAYOUT_ACTIVITYLOGIN = 2;

  private static final int LAYOUT_DFULAYOUT = 3;

  private static final int LAYOUT_DIALOGDEVICESELECTION = 4;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melretia.fddfusync.gbrone.R.layout.activity_home_dfu, LAYOUT_ACTIVITYHOMEDFU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melretia.fddfusync.gbrone.R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melretia.fddfusync.gbrone.R.layout.dfu_layout, LAYOUT_DFULAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melretia.fddfusync.gbrone.R.layout.dialog_device_selection, LAYOUT_DIALOGDEVICESELECTION);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.dfu_layout gives 3, and any resource id not put in the table above
    // gives 0, which skips to the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view without a tag throws RuntimeException, while a view with the wrong tag throws
      // IllegalArgumentException in the matching case below.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYHOMEDFU: {
          // The tag must match this layout exactly. A tag from another known layout, such as
          // "layout/activity_login_0", still throws here instead of falling through to another
          // case.
          if ("layout/activity_home_dfu_0".equals(tag)) {
            return new ActivityHomeDfuBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_home_dfu is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLOGIN: {
          if ("layout/activity_login_0".equals(tag)) {
            return new ActivityLoginBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case  LAYOUT_DFULAYOUT: {
          if ("layout/dfu_layout_0".equals(tag)) {
            return new DfuLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dfu_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGDEVICESELECTION: {
          if ("layout/dialog_device_selection_0".equals(tag)) {
            return new DialogDeviceSelectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_device_selection is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from the table.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // This multi-root variant returns null for a null or empty array. For a known layout it only
    // checks that views[0] has a tag, so unless it throws it always returns null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, the same "not found" value as the SparseIntArray lookup
    // above.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id outside 0 to 4.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Lists the library's own mapper so that bindings it knows can also be resolved.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class, so this table is only built when convertBrIdToString first touches it.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(5);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "connectionStatus");
      sKeys.put(2, "message");
      sKeys.put(3, "progress");
      sKeys.put(4, "smartDevice");
    }
  }

  /**
   * Keys are the same tag strings that getDataBinder checks, so a tag from getLayoutId and one
   * accepted by getDataBinder always agree for these four layouts.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/activity_home_dfu_0", com.melretia.fddfusync.gbrone.R.layout.activity_home_dfu);
      sKeys.put("layout/activity_login_0", com.melretia.fddfusync.gbrone.R.layout.activity_login);
      sKeys.put("layout/dfu_layout_0", com.melretia.fddfusync.gbrone.R.layout.dfu_layout);
      sKeys.put("layout/dialog_device_selection_0", com.melretia.fddfusync.gbrone.R.layout.dialog_device_selection);
    }
  }
}
