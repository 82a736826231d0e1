/*
 * Per-loop bookkeeping for one loop processor within an exchange.
 */
package com.zennorex.core.collector;

/**
 * Tracks state per loop processor within an exchange.
 */
class LoopTrackingState {
    final int loopSeq;
    final String loopProcessorId;
    final int stackDepthAtEntry;
    /**
     * Begins at -1, below any real iteration index.
     */
    int currentIndex = -1;
    int iterationCount = 0;

    LoopTrackingState(int loopSeq, String loopProcessorId, int stackDepthAtEntry) {
        this.loopSeq = loopSeq;
        this.loopProcessorId = loopProcessorId;
        this.stackDepthAtEntry = stackDepthAtEntry;
    }
}
