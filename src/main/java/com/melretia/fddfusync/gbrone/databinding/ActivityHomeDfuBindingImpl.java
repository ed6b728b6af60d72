/*
 * Connects the activity_home_dfu layout to four bindable values. The constructor looks up each
 * view by id, binds the included dfu panel through that panel's own binding, and asks for a first
 * rebind. Each setter stores its value and sets one dirty bit under the object's lock, then asks
 * for a rebind. executeBindings copies the bits and values and clears the bits under the same
 * lock, then writes only the views whose bit was set. A null device, status or progress becomes
 * empty text or 0.
 */
package com.melretia.fddfusync.gbrone.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.utils.BindingAdapter;
import com.zendeto.androidlelibrary.ble.SmartDevice;

/**
 * Finds the activity_home_dfu views by id (the included dfu panel through its own binding) and
 * writes the four bindable values into them: the device's name, MAC and RSSI, the connection
 * status through the "connectionStatus" adapter, the message, and the progress.
 */
public class ActivityHomeDfuBindingImpl extends ActivityHomeDfuBinding {

  /**
   * One bit per bindable value, tested in executeBindings; for example, after only setMessage
   * runs, the flags are 0x4 and only tvMessage is written.
   */
  private static final long DIRTY_SMART_DEVICE = 0x1L;
  private static final long DIRTY_CONNECTION_STATUS = 0x2L;
  private static final long DIRTY_MESSAGE = 0x4L;
  private static final long DIRTY_PROGRESS = 0x8L;

  /**
   * Starts with every bit set, so the first executeBindings writes all four values, nulls
   * included, before any setter has run.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public ActivityHomeDfuBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The dfu panel is bound here through its own binding, so its views are reached through that
    // binding object and not as fields of this one.
    super(bindingComponent, root, 1,
        root.findViewById(R.id.cardProgress),
        root.findViewById(R.id.clServer),
        root.findViewById(R.id.clUser),
        DfuLayoutBinding.bind(root.findViewById(R.id.dfu), bindingComponent),
        root.findViewById(R.id.glVEnd),
        root.findViewById(R.id.glVStart),
        root.findViewById(R.id.ivServer),
        root.findViewById(R.id.ivUser),
        root.findViewById(R.id.processGroup),
        root.findViewById(R.id.progressBar),
        root.findViewById(R.id.tvConnectionStatus),
        root.findViewById(R.id.tvDeviceMac),
        root.findViewById(R.id.tvDeviceName),
        root.findViewById(R.id.tvMessage),
        root.findViewById(R.id.tvServerName),
        root.findViewById(R.id.tvUserName),
        root.findViewById(R.id.txtDeviceCounter),
        root.findViewById(R.id.txtRSSI),
        root.findViewById(R.id.txtScanningTimeOut),
        root.findViewById(R.id.txtSessionCounter),
        root.findViewById(R.id.viewSeparator1),
        root.findViewById(R.id.viewSeparator2));
    // Asks for the first pass, so that the all-set flags write the starting values into the views.
    requestRebind();
  }

  @Override
  public void setSmartDevice(@Nullable SmartDevice smartDevice) {
    // The value and its dirty bit change together under the lock that executeBindings also takes,
    // so a pass never sees a new bit with an old value.
    synchronized (this) {
      this.mSmartDevice = smartDevice;
      mDirtyFlags |= DIRTY_SMART_DEVICE;
    }
    // Called outside the lock; the bit stays set until a pass reads and clears it.
    requestRebind();
  }

  @Override
  public void setConnectionStatus(@Nullable Integer connectionStatus) {
    synchronized (this) {
      this.mConnectionStatus = connectionStatus;
      mDirtyFlags |= DIRTY_CONNECTION_STATUS;
    }
    requestRebind();
  }

  @Override
  public void setMessage(@Nullable String message) {
    synchronized (this) {
      this.mMessage = message;
      mDirtyFlags |= DIRTY_MESSAGE;
    }
    requestRebind();
  }

  @Override
  public void setProgress(@Nullable Integer progress) {
    synchronized (this) {
      this.mProgress = progress;
      mDirtyFlags |= DIRTY_PROGRESS;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    SmartDevice smartDevice;
    Integer connectionStatus;
    String message;
    Integer progress;
    synchronized (this) {
      // Copying and then zeroing under the lock means a setter that runs after this point sets its
      // bit again and is handled by a later pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
      smartDevice = mSmartDevice;
      connectionStatus = mConnectionStatus;
      message = mMessage;
      progress = mProgress;
    }
    if ((dirtyFlags & DIRTY_SMART_DEVICE) != 0) {
      // A null device clears the name and MAC; its RSSI reads as 0, as a generated binding
      // unboxes it.
      this.tvDeviceName.setText(smartDevice != null ? smartDevice.getName() : null);
      this.tvDeviceMac.setText(smartDevice != null ? smartDevice.getAddress() : null);
      BindingAdapter.setInteger(this.txtRSSI, smartDevice != null ? smartDevice.getRssi() : 0);
    }
    if ((dirtyFlags & DIRTY_CONNECTION_STATUS) != 0) {
      // A null status reaches the adapter as 0; for example, after setConnectionStatus(null) the
      // adapter is called with 0.
      BindingAdapter.setConnectionStatus(this.tvConnectionStatus, connectionStatus != null ? connectionStatus : 0);
    }
    if ((dirtyFlags & DIRTY_MESSAGE) != 0) {
      this.tvMessage.setText(message);
    }
    if ((dirtyFlags & DIRTY_PROGRESS) != 0) {
      // A null progress is shown as 0.
      this.progressBar.setProgress(progress != null ? progress : 0);
    }
  }
}
