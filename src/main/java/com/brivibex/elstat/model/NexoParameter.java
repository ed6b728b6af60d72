/*
 * Holds one controller parameter as a mutable bean with a getter and a setter per field. The
 * setters store what they are given, with no check of value or default against min and max.
 */
package com.brivibex.elstat.model;

/**
 * One controller parameter: id, value, default, range, configuration bits, whether it is shown,
 * and its code.
 */
public class NexoParameter {
    private int id;
    private int value;
    private int defaultValue;
    private int min;
    private int max;
    private int configuration;
    private boolean visible;
    private String code;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Through these accessors the bean property is named "default", not "defaultValue", because
     * accessor names rather than the field name decide it.
     */
    public int getDefault() {
        return defaultValue;
    }

    public void setDefault(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getConfiguration() {
        return configuration;
    }

    public void setConfiguration(int configuration) {
        this.configuration = configuration;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
