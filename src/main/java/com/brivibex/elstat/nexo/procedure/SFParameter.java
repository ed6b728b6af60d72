/*
 * Stores its eight constructor flags in one boolean array in argument order, so index 0 is
 * saveSensitivity1 and index 7 is saveUnused. The class has no getters.
 */
package com.brivibex.elstat.nexo.procedure;

/**
 * Which settings a controller in service mode saves.
 */
public class SFParameter {
    private final boolean[] flags;

    public SFParameter(boolean saveSensitivity1, boolean saveSensitivity2, boolean saveSensitivity3, boolean saveSensitivity4,
                       boolean saveSensitivity5, boolean saveApplianceTemperature, boolean saveSwChannel, boolean saveUnused) {
        this.flags = new boolean[]{saveSensitivity1, saveSensitivity2, saveSensitivity3, saveSensitivity4,
                saveSensitivity5, saveApplianceTemperature, saveSwChannel, saveUnused};
    }
}
