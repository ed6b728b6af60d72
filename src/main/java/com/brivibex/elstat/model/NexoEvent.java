package com.brivibex.elstat.model;

/**
 * Returned only by procedures a Gen2 controller does not offer, which always fail.
 */
public class NexoEvent {
}
