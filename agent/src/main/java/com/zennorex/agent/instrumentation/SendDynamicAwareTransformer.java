/*
 * Weaves SendDynamicUriAdvice into the three-argument prepare method of a matched SendDynamicAware
 * class. Each time prepare runs, the advice sees the exchange and the two string arguments.
 */
package com.zennorex.agent.instrumentation;

import com.zennorex.shaded.bytebuddy.agent.builder.AgentBuilder;
import com.zennorex.shaded.bytebuddy.asm.Advice;
import com.zennorex.shaded.bytebuddy.description.type.TypeDescription;
import com.zennorex.shaded.bytebuddy.dynamic.DynamicType;
import com.zennorex.shaded.bytebuddy.matcher.ElementMatchers;
import com.zennorex.shaded.bytebuddy.utility.JavaModule;

import java.security.ProtectionDomain;

/**
 * Applies {@link SendDynamicUriAdvice} to {@code prepare(Exchange, String, String)} of a matched
 * SendDynamicAware class.
 */
public class SendDynamicAwareTransformer implements AgentBuilder.Transformer {

    @Override
    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription,
                                            ClassLoader classLoader, JavaModule module,
                                            ProtectionDomain protectionDomain) {
        // All five conditions must hold. The name is prepare, there are exactly three parameters,
        // the first parameter's type has the name org.apache.camel.Exchange, and the other two are
        // String. Matching the first parameter by its type name does not require the agent's
        // loader to see Camel's Exchange class.
        return builder.visit(Advice.to(SendDynamicUriAdvice.class)
                .on(ElementMatchers.named("prepare")
                        .and(ElementMatchers.takesArguments(3))
                        .and(ElementMatchers.takesArgument(0, ElementMatchers.named("org.apache.camel.Exchange")))
                        .and(ElementMatchers.takesArgument(1, String.class))
                        .and(ElementMatchers.takesArgument(2, String.class))));
    }
}
