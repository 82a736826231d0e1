package com.zennorex.agent.instrumentation;

import com.zennorex.shaded.bytebuddy.asm.Advice;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ByteBuddy advice for CamelContext methods. On enter, loads
 * {@code ZennorexHookInstaller} through an {@link AgentClassLoader} bridged to
 * the context's classloader and calls its {@code preInstall}; on exit, calls
 * its {@code postInstall}.
 *
 * <p>The advice code is inlined into the instrumented method, so the installer
 * is only reached via reflection and failures are reported on System.err.
 */
public class CamelContextAdvice {

    // Guard against double-invocation if start() calls itself internally
    public static volatile boolean initialized = false;

    // Bridge classloader created on enter, handed over to onExit for postInstall
    public static final AtomicReference<Object> bridgeClassLoaderRef = new AtomicReference<Object>();

    /**
     * This body is copied into each matched CamelContext method, so it reaches the installer only
     * through public static state and reflection.
     */
    @Advice.OnMethodEnter
    public static void onEnter(@Advice.This Object camelContext) {
        // The flag is static and never reset, so only the first entry in the JVM runs preInstall.
        // Later entries and later contexts are skipped.
        if (initialized) return;
        initialized = true;

        try {
            // 1. Get the app classloader from the CamelContext (where Camel JARs live)
            ClassLoader appClassLoader = camelContext.getClass().getClassLoader();

            // 2. Build a classloader over the agent JAR with the app classloader as parent
            URL agentJarUrl = CamelContextAdvice.class
                    .getProtectionDomain().getCodeSource().getLocation();
            // The parent is the context's loader, so the installer's Camel imports bind to the
            // application's Camel JARs.
            AgentClassLoader bridgeCL = new AgentClassLoader(
                    new URL[]{ agentJarUrl }, appClassLoader);
            // Published before the installer loads, so onExit still attempts postInstall when
            // preInstall fails.
            bridgeClassLoaderRef.set(bridgeCL);

            // 3. Load the installer via the bridge classloader
            Class<?> installerClass = bridgeCL.loadClass(
                    "com.zennorex.agent.instrumentation.ZennorexHookInstaller");

            // 4. Call preInstall(camelContext)
            Method preInstall = installerClass.getMethod("preInstall", Object.class);
            preInstall.invoke(null, camelContext);

        } catch (Exception e) {
            // Failures are swallowed so the instrumented method still runs.
            System.err.println("Zennorex: Failed to pre-install hooks: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Advice.OnMethodExit
    public static void onExit(@Advice.This Object camelContext) {
        Object bridgeCL = bridgeClassLoaderRef.get();
        if (bridgeCL == null) return; // onEnter failed or never ran
        // Cleared before invoking, so postInstall runs at most once even if it throws.
        bridgeClassLoaderRef.set(null); // don't hold reference after install

        try {
            // Install EventNotifier and start exporters after the method has completed.
            Class<?> installerClass = ((ClassLoader) bridgeCL).loadClass(
                    "com.zennorex.agent.instrumentation.ZennorexHookInstaller");
            Method postInstall = installerClass.getMethod("postInstall", Object.class);
            postInstall.invoke(null, camelContext);
        } catch (Exception e) {
            System.err.println("Zennorex: Failed to post-install hooks: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
