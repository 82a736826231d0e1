package com.zennorex.agent.instrumentation;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Classloader that loads {@code com.zennorex.*} classes from its own URLs
 * (typically the agent JAR) before asking the parent, and delegates all other
 * classes to the parent (typically the app classloader).
 */
public class AgentClassLoader extends URLClassLoader {

    /**
     * Create a new AgentClassLoader.
     *
     * @param urls   URLs to search for classes (typically just the agent JAR)
     * @param parent the parent classloader (typically the app classloader)
     */
    public AgentClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Locking per class name stops two threads from defining the same class twice, which would
        // throw LinkageError.
        synchronized (getClassLoadingLock(name)) {
            // 1. Check if already loaded by this classloader
            Class<?> c = findLoadedClass(name);

            // 2. If it's a com.zennorex.* class, try to find it in our URLs (agent JAR)
            //    before delegating to parent.
            if (c == null && name.startsWith("com.zennorex.")) {
                try {
                    // Child-first for com.zennorex.*, so the installer is defined here and
                    // resolves Camel types through the app parent.
                    c = findClass(name);
                } catch (ClassNotFoundException ignored) {
                    // Not found in our URLs -- fall back to the parent below
                }
            }

            // 3. Delegate to parent (handles JDK + app classes)
            if (c == null) {
                // A com.zennorex.* class missing from our URLs ends up here and is loaded
                // parent-first.
                c = super.loadClass(name, resolve);
            }

            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
