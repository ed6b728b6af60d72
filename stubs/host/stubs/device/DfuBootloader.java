package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Stands in for the Nordic DFU bootloader of one GBR1/FFMB controller together with the transfer
 * the Nordic library's DfuBaseService runs against it. Under Robolectric a started DFU service only
 * records its intent; this stand-in looks for such intents on the main looper, checks what each
 * asks for (the bootloader's address while the device is in DFU mode, and a firmware package the
 * library can read: a zip holding manifest.json and an application image) and answers as
 * DfuBaseService reports a transfer, with its progress broadcasts (connecting, starting, the
 * percentage per quarter of the image, validating, disconnecting, completed) or its error
 * broadcast. A completed transfer ends DFU mode: the device comes back at its MAC with the firmware
 * version the package carries.
 */
public class DfuBootloader {
    private static final long POLL_INTERVAL_MS = 200;

    private final Application app;
    private final SmartCoolerDevice device;
    private final String packageFirmware;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int transfers;

    /**
     * The bootloader of the given device; a package it accepts carries the given firmware version.
     */
    public DfuBootloader(Application app, SmartCoolerDevice device, String packageFirmware) {
        this.app = app;
        this.device = device;
        this.packageFirmware = packageFirmware;
        main.post(this::poll);
    }

    /**
     * How many transfers completed.
     */
    public int transfers() {
        return transfers;
    }

    private void poll() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.peekNextStartedService()) != null
                && intent.hasExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)
                && device.getStaticMac().equalsIgnoreCase(intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))) {
            shadow.getNextStartedService();
            transfer(intent);
        }
        main.postDelayed(this::poll, POLL_INTERVAL_MS);
    }

    private void transfer(Intent intent) {
        String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        if (!device.isInDfuMode()) {
            error(address, DfuBaseService.ERROR_DEVICE_DISCONNECTED, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE);
            return;
        }
        long imageSize;
        try {
            imageSize = applicationImageSize(intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        } catch (IOException | RuntimeException e) {
            error(address, DfuBaseService.ERROR_FILE_NOT_FOUND, DfuBaseService.ERROR_TYPE_OTHER);
            return;
        }
        if (imageSize <= 0) {
            error(address, DfuBaseService.ERROR_FILE_INVALID, DfuBaseService.ERROR_TYPE_OTHER);
            return;
        }
        progress(address, DfuBaseService.PROGRESS_CONNECTING);
        progress(address, DfuBaseService.PROGRESS_STARTING);
        for (int sent = 0; sent <= 4; sent++) {
            progress(address, sent * 25);
        }
        progress(address, DfuBaseService.PROGRESS_VALIDATING);
        progress(address, DfuBaseService.PROGRESS_DISCONNECTING);
        progress(address, DfuBaseService.PROGRESS_COMPLETED);
        transfers++;
        device.finishDfu(packageFirmware);
    }

    /**
     * The size of the application image in the package, 0 when the package has no manifest or no
     * image.
     */
    private static long applicationImageSize(String path) throws IOException {
        boolean manifest = false;
        long image = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                long size = zip.readAllBytes().length;
                if (entry.getName().equals("manifest.json")) {
                    manifest = true;
                } else if (entry.getName().endsWith(".bin")) {
                    image += size;
                }
            }
        }
        return manifest ? image : 0;
    }

    private void progress(String address, int value) {
        Intent broadcast = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        broadcast.putExtra(DfuBaseService.EXTRA_DATA, value);
        broadcast.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        broadcast.putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 0f);
        broadcast.putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 0f);
        broadcast.putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
        broadcast.putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast);
    }

    private void error(String address, int error, int type) {
        Intent broadcast = new Intent(DfuBaseService.BROADCAST_ERROR);
        broadcast.putExtra(DfuBaseService.EXTRA_DATA, error);
        broadcast.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, type);
        broadcast.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast);
    }
}
