package com.zennorex.common.graph;

/**
 * Type of EIP node in the extracted route graph.
 */
public enum NodeType {
    // Structural
    ENDPOINT,            // from()
    PROCESSOR,           // generic processor (process())
    EIP_CHOICE,          // choice()
    /**
     * EIP_WHEN and EIP_OTHERWISE are the branches under an EIP_CHOICE.
     */
    EIP_WHEN,            // when()
    EIP_OTHERWISE,       // otherwise()
    EIP_SPLIT,           // split()
    EIP_MULTICAST,       // multicast()
    EIP_RECIPIENT_LIST,  // recipientList()
    EIP_AGGREGATE,       // aggregate()
    EIP_PIPELINE,        // pipeline()
    EIP_FILTER,          // filter()
    EIP_THROTTLE,        // throttle()
    EIP_WIRE_TAP,        // wireTap()
    EIP_ENRICH,          // enrich()
    EIP_POLL_ENRICH,     // pollEnrich()
    EIP_DYNAMIC_ROUTER,  // dynamicRouter()
    EIP_ROUTING_SLIP,    // routingSlip()
    EIP_LOAD_BALANCE,    // loadBalance()
    EIP_CIRCUIT_BREAKER, // circuitBreaker()
    EIP_DELAY,           // delay()
    EIP_LOOP,            // loop()
    EIP_IDEMPOTENT_CONSUMER, // idempotentConsumer()

    // Error handling
    ERROR_HANDLER,       // errorHandler()
    ON_EXCEPTION,        // onException()
    ON_COMPLETION,       // onCompletion()
    /**
     * TRY_CATCH names the whole try block, while DO_TRY, DO_CATCH and DO_FINALLY name its
     * individual clauses.
     */
    TRY_CATCH,           // doTry()/doCatch()/doFinally()
    DO_TRY,              // doTry()
    DO_CATCH,            // doCatch()
    DO_FINALLY,          // doFinally()

    // Processing
    BEAN,                // bean()
    LOG,                 // log()
    SET_HEADER,          // setHeader()
    SET_BODY,            // setBody()
    TRANSFORM,           // transform()
    MARSHAL,             // marshal()
    UNMARSHAL,           // unmarshal()

    // Endpoints
    TO,                  // to()
    TO_DYNAMIC,          // toD()
    /**
     * DIRECT and SEDA are identified by endpoint URI scheme, not by a DSL method.
     */
    DIRECT,              // direct:
    SEDA,                // seda:

    // Catch-all
    UNKNOWN
}
