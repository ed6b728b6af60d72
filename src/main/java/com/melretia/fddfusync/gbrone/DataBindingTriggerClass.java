/*
 * Declares an empty public class with no fields or methods.
 */
package com.melretia.fddfusync.gbrone;

public class DataBindingTriggerClass {
}
