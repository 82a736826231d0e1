/*
 * Weaves CamelContextAdvice into a matched CamelContext class, so the advice runs around that
 * class's own start() method. The agent builder calls transform once for each type its matcher
 * selects. Methods with other names, and start overloads that take arguments, are left as they
 * are.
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
 * Applies {@link CamelContextAdvice} to the no-argument {@code start()} that a matched
 * CamelContext class declares.
 */
public class CamelContextTransformer implements AgentBuilder.Transformer {

    @Override
    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription,
                                            ClassLoader classLoader, JavaModule module,
                                            ProtectionDomain protectionDomain) {
        // The matcher requires zero parameters, so an overload such as start(boolean) is never
        // advised. The advice applies only to methods of the type being transformed.
        return builder.visit(Advice.to(CamelContextAdvice.class)
                .on(ElementMatchers.named("start").and(ElementMatchers.takesNoArguments())));
    }
}
