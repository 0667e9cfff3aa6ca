/*
 * Installs runtime method hooks through a bridge class loaded from a bundled dex, and routes
 * hooked calls to per-method callbacks or to a single handler that can replace the result.
 * loadLibrary writes the bundled bytes into a jar in the app cache, loads the bridge through
 * DexClassLoader and instantiates it as the MethodHook. initialize then prepares that hook, checks
 * that it works by hooking two probe methods, and enables it, while setup instead asks the
 * bridge's static isSupported method. Registration keeps two static maps guarded by the class lock
 * and asks the hook to intercept a method when it is first added to either map. dispatch wraps
 * each hooked call through SafeCall, and runCallbacks looks up the handler or callbacks for it;
 * the public add methods do nothing until initialize has succeeded.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Registers method hooks and dispatches hooked calls to the registered callbacks and handlers.
 */
public class MethodHooks {
    public static final String logTag;

    /**
     * Number of dispatch calls currently in progress; it is raised before the call runs and
     * lowered in a finally block, so an exception still leaves the count balanced.
     */
    private static final AtomicInteger activeCalls = new AtomicInteger();
    private static Map<Object, Method> methodsByTarget;
    /**
     * Callbacks per hooked method; read and written only while holding the MethodHooks class lock,
     * while the lists themselves are copy-on-write so they can be iterated outside it.
     */
    private static Map<Method, CopyOnWriteArrayList<UnitState>> callbacksByMethod;
    /**
     * At most one handler per method; registerHandler overwrites any previous one, and
     * runCallbacks prefers it over callbacks.
     */
    private static Map<Method, MethodHandler> handlersByMethod;

    private static MethodHook hook;

    private static boolean enabled;
    /**
     * When true, dispatch returns the original result for any call whose receiver is a View,
     * without running callbacks.
     */
    private static volatile boolean active;
    private static boolean initDone;

    private static Class<?> bridgeClass;

    /**
     * Set only at the end of a fully successful initialize; the add methods check it first.
     */
    private static boolean initialized;

    /**
     * Set at the start of setup, so setup runs its work once even if that attempt fails.
     */
    private static boolean hooked;
    /**
     * Once true, loadLibrary returns immediately, so a retry of initialize after a later step
     * failed reuses the already loaded bridge and hook.
     */
    private static boolean fileLoaded;

    private static final String[] stringTable;

    static {
        logTag = MethodHooks.class.getSimpleName();
        callbacksByMethod = new HashMap<Method, CopyOnWriteArrayList<UnitState>>();
        handlersByMethod = new HashMap<Method, MethodHandler>();
        stringTable = new String[]{
                "Methods with primitive parameters can't be hooked",
                "Methods with more than two parameters can't be hooked",
                "getGregorianCutoverDate",
                "probe",
                "isSupported",
                "The bridge has no isSupported method",
                "The bridge's isSupported failed",
                "The bridge's isSupported can't be called",
                "hooks-",
                ".jar",
                "hooks",
                "loadClass",
                ".tmp",
                "dalvik.system.DexClassLoader",
                "com.apptimize.HookBridge",
                "classes.dex",
                "hooks.dex",
                "The hook bridge can't be loaded"
        };
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns true when the bridge class and its MethodHook instance exist; any exception while
     * loading or instantiating is logged and reported as false, leaving fileLoaded unset so the
     * next call tries again.
     */
    private static boolean loadLibrary(final Context context, final AgentContext agentContext) {
        if (fileLoaded) {
            return true;
        }
        try {
            bridgeClass = loadClassFromJar(context, stringTable[16]);
            if (bridgeClass == null) {
                throw new ClassNotFoundException(stringTable[14]);
            }
            // Needs an accessible no-argument constructor, and the class must implement MethodHook
            // or the cast fails into the catch below.
            hook = (MethodHook) bridgeClass.newInstance();
        } catch (Exception e) {
            agentContext.getLogger().log(logTag, stringTable[17], ErrorFormat.describe(e));
            return false;
        }
        fileLoaded = true;
        return true;
    }

    /**
     * Steps run in a fixed order and any failure returns false with initialized still false: the
     * API 20 switch, loading the bridge, prepare, the probe check, then enable.
     */
    public synchronized static boolean initialize(final Context context, final AgentContext agentContext) {
        if (isApi20Plus() && HookFlags.disabledOnApi20) {
            return false;
        }
        if (!loadLibrary(context, agentContext)) {
            return false;
        }
        if (!hook.prepare()) {
            return false;
        }

        // Runs before initialized is set, which is why checkHookSupport registers through
        // registerCallback rather than addCallback, whose initialized check would make it a no-op
        // here.
        if (!checkHookSupport()) {
            return false;
        }
        if (!hook.enable()) {
          return false;
        }
        HookEvents.onInitialized();
        initialized = true;
        return true;
    }

    /**
     * Does nothing once initialized; otherwise it clears checked, so a later probe must set it
     * again, and on API 20 and above it requests a garbage collection first.
     */
    private static void gcAndReset() {
        try {
            if (!isInitialized()) {
                throw new Exception();
            }
        }
        catch (Exception e) {
            if (isApi20Plus()) {
                Runtime.getRuntime().gc();
            }
            checked = false;
        }
    }

    static boolean checked;
    static boolean ok;

    /**
     * Hooks two probe methods and calls them; support depends on both flags afterwards.
     */
    private static boolean checkHookSupport() {
        // Each registerCallback hooks the method before the call that follows it is made, so the
        // probe call and the calendar change run through the hook; the flags are read only after
        // both.
        try {
            registerCallback(HookProbe.class.getDeclaredMethod("probe", String.class), new ProbeCallback(), 1, false);
            HookProbe.callProbe(stringTable[3]);
            registerCallback(GregorianCalendar.class.getDeclaredMethod(stringTable[2]), new CalendarCallback(), 0, false);
            new GregorianCalendar().setGregorianChange(new Date());
            // If checked is still false, support is reported as false whatever ok holds.
            if (!checked) {
                return false;
            }
            return ok;
        }
        catch(NoSuchMethodException e) {
            return false;
        }
    }

    public synchronized static void setup(final AgentContext agentContext, final Context context) {
        if (hooked) {
            return;
        }
        hooked = true;
        // Devices below Gingerbread return with enabled left false and no bridge loaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        if (!loadLibrary(context, agentContext)) {
            return;
        }

        // The bridge's static isSupported is given the absolute path of the app directory.
        enabled = isBridgeSupported(agentContext, AppDirectories.get(context).getAbsolutePath());
    }

    private static boolean isBridgeSupported(final AgentContext agentContext, String nativeLibraryPath) {
        try {
            // Invoked statically, hence the null receiver; the Boolean result is unboxed for the
            // return.
            return (Boolean)bridgeClass.getMethod(stringTable[4], String.class).invoke(null, nativeLibraryPath);
        } catch (NoSuchMethodException e) {
            agentContext.getLogger().log(logTag, stringTable[5], ErrorFormat.describe(e));
            return false;
        } catch (IllegalAccessException e) {
            agentContext.getLogger().log(logTag, stringTable[7], ErrorFormat.describe(e));
            return false;
        } catch (InvocationTargetException e) {
            agentContext.getLogger().log(logTag, stringTable[6], ErrorFormat.describe(e));
            return false;
        }
    }

    /**
     * Intercepts the method only when neither map holds it yet, so a method that already has a
     * handler isn't hooked twice; numArgs and requiresConstructor matter only on that first hook.
     * The list allows duplicates, so adding the same callback twice makes it run twice.
     */
    static synchronized void registerCallback(Method method, UnitState callback, int numArgs, boolean requiresConstructor) {
        int flowGuard = UnitState.flowGuard;
        if (flowGuard == 0) {
            if (!callbacksByMethod.containsKey(method)) {
                if (!handlersByMethod.containsKey(method)) {
                    hook.hookMethod(method, numArgs, requiresConstructor);
                }
                callbacksByMethod.put(method, new CopyOnWriteArrayList<UnitState>());
            }
            callbacksByMethod.get(method).add(callback);
        }
        if (flowGuard != 0) {
          FlowState.counter++;
        }
    }

    /**
     * Adds callback, hooking the method if it's not already hooked.
     */
    public synchronized static void addCallback(Method method, UnitState callback) {
        if (!isInitialized()) {
            return;
        }

        registerCallback(method, callback, 0, false);
    }

    /**
     * Checks the parameters before adding callback. Fails with exception if the method has primitives as parameters
     * or more than two parameters.
     */
    public synchronized static void addCallbackChecked(Method method, UnitState callback) {
        int loopGuard = UnitState.loopGuard;
        if (!isInitialized()) {
            return;
        }

        Class<?>[] parameterTypes = method.getParameterTypes();

        // The count is checked before the types, so a method taking (Object, Object, Object) fails
        // with the count message even without primitives, and (String, int) fails with the
        // primitives message.
        if (parameterTypes.length > 2) {
            throw new IllegalArgumentException(stringTable[1]);
        }

        for (Class<?> parameterType : parameterTypes) {
            if (parameterType.isPrimitive()) {
                throw new IllegalArgumentException(stringTable[0]);
            }
            if (loopGuard != 0) {
                break;
            }
        }

        // The parameter count is passed as numArgs, so a two-argument method is hooked with 2.
        registerCallback(method, callback, parameterTypes.length, false);
    }

    /**
     * Adds callback, hooking the method if it's not already hooked. Noop if the method already has callbacks.
     */
    public synchronized static void addCallbackIfAbsent(Method method, UnitState callback) {
        // The check and the add both run under the class lock, so two threads can't both add a
        // first callback for the same method.
        if (!callbacksByMethod.containsKey(method)) {
            addCallback(method, callback);
        }
    }

    /**
     * Adds callback, hooking the method if it's not already hooked performing the same checks as {@link #addCallbackChecked(Method, UnitState)}.
     * Noop if the method already has callbacks.
     */
    public synchronized static void addCallbackIfAbsentChecked(Method method, UnitState callback) {
        if (!callbacksByMethod.containsKey(method)) {
            addCallbackChecked(method, callback);
        }
    }

    /**
     * Convenience method for adding a single callback to a specific method.
     *
     * @param callback callback to add
     * @param targetClass class to look method in
     * @param methodName name of the method to hook
     * @param parameterTypes method parameters
     */
    public static void addCallbackByName(UnitState callback, Class<?> targetClass, String methodName, Class<?>... parameterTypes) {
        // A method that can't be found is silently skipped, but the IllegalArgumentException from
        // the parameter checks is not caught and reaches the caller.
        try {
            Method method = MethodLookup.find(targetClass, methodName, parameterTypes);
            addCallbackChecked(method, callback);
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * Convenience method for adding a single callback to the class and all of its superclasses.
     *
     * @param callback  callback to be called when the method is called
     * @param _class   class to be hooked
     * @param methodName name of the method to be hooked
     */
    public static void addCallbackToHierarchy(Class<?> _class, String methodName, UnitState callback) {
        int loopGuard = UnitState.loopGuard;
        if (_class == null) {
            return;
        }

        // Every declared overload with the matching name gets the callback, using the unchecked
        // path, so primitive or long parameter lists are hooked with numArgs 0; an overload that
        // already has callbacks is skipped.
        for (Method m : _class.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) {
                addCallbackIfAbsent(m, callback);
            }
            if (loopGuard != 0) {
                break;
            }
        }

        // Recursion ends when getSuperclass returns null, as it does for Object and for
        // interfaces.
        addCallbackToHierarchy(_class.getSuperclass(), methodName, callback);
    }

    static synchronized void registerHandler(Method method, MethodHandler handler) {
        int flowGuard = UnitState.flowGuard;
        // Counts as hooked if the method has either a handler or callbacks, so a handler on an
        // already hooked method only replaces the dispatch target.
        boolean hooked = handlersByMethod.containsKey(method) || callbacksByMethod.containsKey(method);
        if (flowGuard == 0 && !hooked) {
            hook.hookMethod(method, 0, false);
        }
        handlersByMethod.put(method, handler);
        if (FlowState.counter != 0) {
            flowGuard++;
            UnitState.flowGuard = flowGuard;
        }
    }

    /**
     * Because T is erased, the cast is unchecked and any Throwable, checked or not, is thrown
     * without being declared; the RuntimeException return type lets callers write throw
     * rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    public static Object dispatch(Object thisObject, Method method, Object result, Object... args) {
        if (active && thisObject instanceof View) {
            return result;
        }

        try {
            activeCalls.incrementAndGet();

            // SafeCall.run receives the original result alongside the DispatchCall built from the
            // hooked call.
            return SafeCall.run(logTag, result, new DispatchCall(thisObject, method, result, args));
        } finally {
            activeCalls.decrementAndGet();
        }
    }

    static Object runCallbacks(Object thisObject, Method method, Object result, Object[] args) {
        int loopGuard = UnitState.loopGuard;
        CopyOnWriteArrayList<UnitState> callbacks;

        MethodHandler handler;
        // Both lookups happen together under the lock, so a handler and callback list are seen as
        // one consistent snapshot of the two maps.
        synchronized (MethodHooks.class) {
            handler = handlersByMethod.get(method);
            callbacks = callbacksByMethod.get(method);
        }

        if (handler != null) {
            // The handler's return value becomes the call's result; it gets the method, receiver
            // and original result but not the arguments.
            return handler.handle(method, thisObject, result);
        }

        if (callbacks != null) {
                // Iterating a CopyOnWriteArrayList walks a snapshot, so callbacks added during
                // this call don't throw ConcurrentModificationException and aren't run until the
                // next call.
                for (UnitState callback : callbacks) {
                    callback.onCall(method, thisObject, args, result);
                    if (loopGuard != 0) {
                        break;
                    }
                }

        }
        // Callbacks can't change the result here; the original value is returned after they run.
        return result;
    }

    static boolean isApi20Plus() {
        // KITKAT_WATCH is API level 20.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH);
    }

    private static Class<?> loadClassFromJar(final Context context, String fileName) {
        try {
            final byte[] jarBytes = ResourceBytes.load(fileName);
            String source = ByteEncoding.encode(jarBytes);
            // The cache file name is derived from the encoded bytes, so the same bundled content
            // maps to the same jar and an existing file is reused instead of rewritten.
            final File jarFile = new File(context.getCacheDir(), stringTable[8] + source + stringTable[9]);
            Object loader = jarFile;
            if (UnitState.flowGuard == 0) {
                if (!jarFile.exists()) {
                    // write the bytes into a temporary jar, then move it into place
                    final File tmp = File.createTempFile(stringTable[10], stringTable[12], context.getCacheDir());
                    JarOutputStream oStream = new JarOutputStream(new FileOutputStream(tmp));
                    // The bundled bytes are stored as the jar's classes.dex entry, the entry name
                    // DexClassLoader reads.
                    oStream.putNextEntry(new JarEntry(stringTable[15]));
                    oStream.write(jarBytes);
                    oStream.closeEntry();
                    oStream.close();
                    tmp.renameTo(jarFile);
                }
                final Class<?> loaderClass = Class.forName(stringTable[13]);
                final Constructor<?> loaderConstructor = loaderClass.getConstructor(String.class, String.class, String.class, ClassLoader.class);
                // The cache directory doubles as the optimized output directory, no native library
                // path is given, and this class's loader is the parent so the bridge can see
                // MethodHook.
                loader = loaderConstructor.newInstance(jarFile.getPath(), context.getCacheDir().getAbsolutePath(), null, MethodHooks.class.getClassLoader());
            }
            final Method lookupMethod = loader.getClass().getMethod(stringTable[11], String.class);
            return (Class<?>) lookupMethod.invoke(loader, stringTable[14]);
        } catch (ClassNotFoundException e) {
        } catch (InvocationTargetException e) {
        } catch (InstantiationException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IOException e) {
        }
        // Every listed failure ends here; loadLibrary turns the null into a ClassNotFoundException
        // and logs it.
        return null;
    }
}
