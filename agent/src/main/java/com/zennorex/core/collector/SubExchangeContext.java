package com.zennorex.core.collector;

/**
 * Links a sub-exchange to its parent container processor and iteration.
 */
class SubExchangeContext {
    /**
     * Fixed at construction: parent sequence, parent processor id and iteration cannot change.
     */
    final int parentContainerSeq;
    final String parentContainerProcessorId;
    final int iteration;

    SubExchangeContext(int parentContainerSeq, String parentContainerProcessorId, int iteration) {
        this.parentContainerSeq = parentContainerSeq;
        this.parentContainerProcessorId = parentContainerProcessorId;
        this.iteration = iteration;
    }
}
