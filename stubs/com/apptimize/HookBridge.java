/*
 * Stand-in for the native hooking bridge that a device build loads from hooks.dex. On this JVM it
 * hands on to Byte Buddy, which hooks methods for real by retransforming the classes that declare them.
 */
package com.apptimize;

import java.io.File;
import java.lang.reflect.Method;
import java.util.function.Function;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

public class HookBridge implements MethodHook {
    // classes of the boot loader can't see com.apptimize: hooked methods reach MethodHooks through this property
    static final String RELAY_KEY = "com.apptimize.HookBridge.relay";

    @Override
    public boolean prepare() {
        if (!agentAvailable()) {
            return false;
        }
        System.getProperties().put(RELAY_KEY, new Function<Object[], Object>() {
            @Override
            public Object apply(Object[] call) {
                return MethodHooks.dispatch(call[0], (Method) call[1], call[2], (Object[]) call[3]);
            }
        });
        return true;
    }

    @Override
    public boolean enable() {
        return true;
    }

    @Override
    public void hookMethod(final Method method, int numArgs, boolean requiresConstructor) {
        new AgentBuilder.Default()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .disableClassFormatChanges()
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.TypeStrategy.Default.REDEFINE)
                .ignore(ElementMatchers.none())
                .type(ElementMatchers.is(method.getDeclaringClass()))
                .transform((builder, type, loader, module, domain) ->
                        builder.visit(Advice.to(Exit.class).on(ElementMatchers.is(method))))
                .installOn(ByteBuddyAgent.getInstrumentation());
    }

    public static Boolean isSupported(String nativeLibraryPath) {
        return new File(nativeLibraryPath).isDirectory() && agentAvailable();
    }

    private static boolean agentAvailable() {
        try {
            ByteBuddyAgent.install();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    static class Exit {
        @SuppressWarnings("unchecked")
        @Advice.OnMethodExit
        static void exit(@Advice.This(optional = true) Object self, @Advice.Origin Method method,
                         @Advice.AllArguments Object[] args,
                         @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result) {
            result = ((Function<Object[], Object>) System.getProperties().get(RELAY_KEY))
                    .apply(new Object[]{self, method, result, args});
        }
    }
}
