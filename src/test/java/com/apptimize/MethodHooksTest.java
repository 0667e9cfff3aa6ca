/*
 * Tests MethodHooks through real hooked calls under Robolectric, after a @Before step in which
 * initialize must succeed. The first test checks that both probe callbacks fired and that setup
 * leaves the private enabled flag on. The other tests check what a callback receives, and that
 * callbacks can be added once only, by name, or along a class hierarchy. They also check that the
 * checked add rejects some signatures, that a handler replaces a result, and that a throwing
 * callback leaves the result as it was.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MethodHooksTest {
    /**
     * Plain target class; count and three supply the primitive and three-parameter signatures that
     * the checked add rejects.
     */
    public static class Greeter {
        public String greet(String name) { return "hi " + name; }
        public String wave(String name) { return "wave " + name; }
        public String bow(String name) { return "bow " + name; }
        public String shout(String name) { return name.toUpperCase(); }
        public String whisper(String name) { return name.toLowerCase(); }
        public void count(int n) { }
        public void three(Object a, Object b, Object c) { }
    }

    /**
     * Declares nothing of its own, so the name and hierarchy lookups that start here must find the
     * methods Host inherits from Greeter.
     */
    public static class Host extends Greeter {
    }

    /**
     * Records each call's method, receiver, argument array and result, in order.
     */
    static class Recorder extends UnitState {
        final List<Object[]> calls = new ArrayList<Object[]>();

        @Override
        public void onCall(Method method, Object thisObject, Object[] args, Object result) {
            calls.add(new Object[]{method, thisObject, args, result});
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void initialize() {
        // Runs before each test; initialize must return true for the test to go on.
        assertTrue(MethodHooks.initialize(context, new AgentContext()));
    }

    @Test
    public void initializeHooksBothProbesAndSetupAsksTheBridge() throws Exception {
        assertTrue(MethodHooks.isInitialized());
        // initialize must have fired both probe callbacks, which set checked and ok.
        assertTrue(MethodHooks.checked && MethodHooks.ok);
        MethodHooks.setup(new AgentContext(), context);
        // enabled is private, so it is read through reflection; it is static, which is why
        // getBoolean takes a null receiver.
        Field enabled = MethodHooks.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        assertTrue(enabled.getBoolean(null));
    }

    @Test
    public void callbackSeesTheHookedCall() throws Exception {
        Method greet = Greeter.class.getMethod("greet", String.class);
        Recorder recorder = new Recorder();
        MethodHooks.addCallback(greet, recorder);
        Greeter greeter = new Greeter();

        // The hook must leave the return value alone and call the recorder exactly once, with the
        // call's own method, receiver, arguments and result.
        assertEquals("hi ann", greeter.greet("ann"));
        assertEquals(1, recorder.calls.size());
        Object[] call = recorder.calls.get(0);
        assertEquals(greet, call[0]);
        assertSame(greeter, call[1]);
        assertArrayEquals(new Object[]{"ann"}, (Object[]) call[2]);
        assertEquals("hi ann", call[3]);
    }

    @Test
    public void callbacksAreAddedOnceByNameAndAlongTheHierarchy() throws Exception {
        Method greet = Greeter.class.getMethod("greet", String.class);
        // greet already has a callback at this point, so the if-absent add below must not attach
        // another one.
        MethodHooks.addCallback(greet, new Recorder());
        Recorder absent = new Recorder();
        MethodHooks.addCallbackIfAbsent(greet, absent);
        Recorder byName = new Recorder();
        // wave is looked up from Host by name and parameter types, so the lookup must reach the
        // method Host inherits from Greeter.
        MethodHooks.addCallbackByName(byName, Host.class, "wave", String.class);
        Recorder hierarchy = new Recorder();
        // Only a name is given here, so the method is found by walking up from Host through its
        // superclasses.
        MethodHooks.addCallbackToHierarchy(Host.class, "bow", hierarchy);

        new Host().greet("a");
        new Host().wave("b");
        new Host().bow("c");
        // absent was never attached and sees nothing; byName and hierarchy each see their single
        // call.
        assertEquals(0, absent.calls.size());
        assertEquals(1, byName.calls.size());
        assertEquals(1, hierarchy.calls.size());
    }

    @Test
    public void checkedAddRejectsPrimitiveAndThreeParameterMethods() throws Exception {
        // count takes a primitive and three takes three parameters; each must throw
        // IllegalArgumentException, and fail names any method that was accepted.
        for (Method method : new Method[]{Greeter.class.getMethod("count", int.class),
                Greeter.class.getMethod("three", Object.class, Object.class, Object.class)}) {
            try {
                MethodHooks.addCallbackChecked(method, new Recorder());
                fail(method.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void handlerReplacesTheResultAndAThrowingCallbackKeepsIt() throws Exception {
        // The handler's return value replaces shout's result, so "HEY" comes back as "handled
        // HEY".
        MethodHooks.registerHandler(Greeter.class.getMethod("shout", String.class), new MethodHandler() {
            @Override
            public Object handle(Method method, Object thisObject, Object result) {
                return "handled " + result;
            }
        });
        MethodHooks.addCallback(Greeter.class.getMethod("whisper", String.class), new UnitState() {
            @Override
            public void onCall(Method method, Object thisObject, Object[] args, Object result) {
                throw new IllegalStateException("callback failed");
            }
        });

        assertEquals("handled HEY", new Greeter().shout("hey"));
        // The callback's exception is caught, and whisper still returns its own result, "hey".
        assertEquals("hey", new Greeter().whisper("HEY"));
    }
}
