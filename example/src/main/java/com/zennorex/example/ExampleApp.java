/*
 * Starts a Camel context named example with three routes and keeps the JVM alive until it is told
 * to stop, either by a shutdown signal or after a fixed number of seconds. A timer route makes
 * numbered orders and hands each one synchronously to a processing route. The processing route
 * sets a priority, splits and logs the items, writes a file and simulates failures chosen by the
 * order number. It also wire-taps a copy of each order to an asynchronous audit route. The order
 * id counter is shared by all routes through a static field, so ids are unique for the whole JVM.
 */
package com.zennorex.example;

import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * A short Camel application that hosts the agent. It runs until stopped (SIGTERM stops the
 * context gracefully) or for {@code -Dexample.duration=<seconds>}.
 * {@code -Dexample.period=<ms>} sets the timer period and {@code -Dexample.audit.delay=<ms>}
 * how long the seda audit route takes per message.
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        // Seconds to run. The default 0 selects the branch that waits for the shutdown hook, so
        // the app runs until stopped.
        long duration = Long.getLong("example.duration", 0);
        CamelContext context = new DefaultCamelContext();
        context.getCamelContextExtension().setName("example");
        context.addRoutes(new OrderRoutes());

        // The latch links the shutdown hook to main. The hook stops the context first and then
        // releases the latch, so main returns only after the routes are stopped.
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            context.stop();
            stopped.countDown();
        }, "example-shutdown"));

        context.start();
        // With a duration, main sleeps and then calls System.exit. That exit runs the same hook,
        // so both ways out stop the context the same way.
        if (duration > 0) {
            Thread.sleep(duration * 1000);
            // Exits through the shutdown hook, which stops the context.
            System.exit(0);
        } else {
            stopped.await();
        }
    }

    static class OrderRoutes extends RouteBuilder {
        /**
         * Static and starting at 0, so the first order gets id 1 and ids keep rising across every
         * instance of this builder.
         */
        private static final AtomicInteger ORDER_IDS = new AtomicInteger();

        @Override
        public void configure() {
            // The placeholder falls back to 2000 ms when no example.period value is set.
            from("timer:orders?period={{example.period:2000}}").routeId("order-timer")
                    .setBody(simple("item-a,item-b,item-c"))
                    .setHeader("orderId", ORDER_IDS::incrementAndGet)
                    .setHeader("Authorization", constant("Bearer example-secret"))
                    .to("direct:process");

            // Outcomes depend on the order id. Ids ending in an even digit get high priority and
            // the rest get normal. Multiples of 3 take the inventory fallback. Multiples of 7 are
            // rejected and the exchange is handled. Other multiples of 5 fail the exchange. For
            // example, order 15 logs the inventory fallback and then fails with a timeout cause,
            // while order 14 gets high priority and is rejected.
            from("direct:process").routeId("process-order")
                    .onException(IllegalArgumentException.class).handled(true)
                        .log("Order ${header.orderId} rejected: ${exception.message}")
                    .end()
                    .choice()
                        .when(simple("${header.orderId} regex '.*[02468]'"))
                            .setHeader("priority", constant("high"))
                        .otherwise()
                            .setHeader("priority", constant("normal"))
                    .end()
                    .split(body().tokenize(","))
                        .log("Order ${header.orderId} item ${body}")
                    .end()
                    .loop(2)
                        .setHeader("attempt", simple("${exchangeProperty.CamelLoopIndex}"))
                    .end()
                    .toD("file:target/example-out?fileName=order-${header.orderId}.txt")
                    .doTry()
                        .process(e -> {
                            // The header is read as an Integer. Every third order throws here, and
                            // doCatch below handles it, so the route carries on to the wire tap.
                            if (e.getIn().getHeader("orderId", Integer.class) % 3 == 0) {
                                throw new IllegalStateException("Inventory check failed");
                            }
                        })
                    .doCatch(IllegalStateException.class)
                        .log("Order ${header.orderId} inventory fallback")
                    .end()
                    .wireTap("seda:audit")
                    .process(e -> {
                        // The multiple-of-7 check comes first, so order 35 is rejected as invalid
                        // and never reaches the payment failure.
                        int orderId = e.getIn().getHeader("orderId", Integer.class);
                        if (orderId % 7 == 0) {
                            throw new IllegalArgumentException("Order " + orderId + " is invalid");
                        }
                        // Only IllegalArgumentException has an onException clause. This
                        // IllegalStateException, with its SocketTimeoutException cause, therefore
                        // leaves the exchange failed.
                        if (orderId % 5 == 0) {
                            throw new IllegalStateException("Payment gateway failed",
                                    new SocketTimeoutException("Read timed out"));
                        }
                    })
                    .log("Order ${header.orderId} done (${header.priority})");

            // The seda consumer runs on its own thread and receives wire-tapped copies, so its
            // per-message delay (10 ms unless set) never holds up process-order.
            from("seda:audit").routeId("audit")
                    .delay(simple("{{example.audit.delay:10}}"))
                    .log("Audit of order ${header.orderId}");
        }
    }
}
