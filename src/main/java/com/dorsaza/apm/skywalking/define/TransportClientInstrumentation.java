/*
 * Tells the SkyWalking agent which class to rewrite and which interceptor to wire in. It matches
 * the transport client by exact class name, adds no constructor hooks, and intercepts instance
 * methods named sendAsync that take two arguments. Both classes are given as name strings, so this
 * class loads without referencing them, and the agent resolves them when it enhances.
 */
package com.dorsaza.apm.skywalking.define;

import static org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatchers.named;
import static org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatchers.takesArguments;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.ConstructorInterceptPoint;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.InstanceMethodsInterceptPoint;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import org.apache.skywalking.apm.agent.core.plugin.match.ClassMatch;
import org.apache.skywalking.apm.agent.core.plugin.match.NameMatch;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.description.method.MethodDescription;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatcher;

/**
 * SkyWalking plug-in define, listed in skywalking-plugin.def: the agent enhances
 * TransportClient.sendAsync(RemoteInvokeMessage, long) with TransportClientInterceptor.
 */
public class TransportClientInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    /**
     * This must match the transport client's fully qualified name exactly; if that class is
     * renamed or moved, nothing is enhanced and no error is raised here.
     */
    private static final String ENHANCE_CLASS = "com.dorsaza.core.cplatform.transport.Implementation.TransportClient";
    /**
     * The interceptor's fully qualified name, which the agent loads when it applies this define.
     */
    private static final String INTERCEPTOR_CLASS = "com.dorsaza.apm.skywalking.TransportClientInterceptor";

    @Override
    protected ClassMatch enhanceClass() {
        return NameMatch.byName(ENHANCE_CLASS);
    }

    @Override
    public ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        // An empty array means constructing the client is not traced.
        return new ConstructorInterceptPoint[0];
    }

    @Override
    public InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        return new InstanceMethodsInterceptPoint[]{
            new InstanceMethodsInterceptPoint() {
                @Override
                public ElementMatcher<MethodDescription> getMethodsMatcher() {
                    // The match uses name and argument count only, so any other two-argument
                    // method named sendAsync would be intercepted too.
                    return named("sendAsync").and(takesArguments(2));
                }

                @Override
                public String getMethodsInterceptor() {
                    return INTERCEPTOR_CLASS;
                }

                @Override
                public boolean isOverrideArgs() {
                    // The interceptor sees the arguments without replacing them.
                    return false;
                }
            }
        };
    }
}
