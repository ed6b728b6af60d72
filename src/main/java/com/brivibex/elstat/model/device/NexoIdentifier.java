package com.brivibex.elstat.model.device;

/**
 * Names one controller by its serial number; two identifiers with the same serial are equal.
 */
public class NexoIdentifier {
    private final String serialNumber;

    public NexoIdentifier(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NexoIdentifier && String.valueOf(serialNumber).equals(String.valueOf(((NexoIdentifier) o).serialNumber));
    }

    @Override
    public int hashCode() {
        return String.valueOf(serialNumber).hashCode();
    }

    @Override
    public String toString() {
        return "Nexo[" + serialNumber + "]";
    }
}
