/*
 * Runs the library end to end under Robolectric, the way an app would. It wires a store and a
 * controller to event and upload queue files, stores a variant choice and a variable, then runs
 * the test, reads the variable and tracks a metric. After that it flushes the queue and prints the
 * event file. Last, it initializes the method hooks and attaches a callback to Greeter.greet, so
 * calling greet prints what the hook saw.
 */
package com.apptimize;

import android.content.Context;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app uses it, under Robolectric: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Has the baseline plus one variant, greenButton, which the stored choice below selects.
     */
    public static class SignupTest extends ApptimizeTest {
        public void baseline() { System.out.println("variant that ran: baseline"); }
        public void greenButton() { System.out.println("variant that ran: greenButton"); }
    }

    public static class Greeter {
        public String greet(String name) { return "hello " + name; }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File eventsFile = new File(context.getFilesDir(), "events");
        QueueProvider events = new QueueProvider(eventsFile);
        QueueProvider uploads = new QueueProvider(new File(context.getFilesDir(), "uploads"));
        ExperimentStore store = new ExperimentStore(events);
        ExperimentController controller = new ExperimentController(store, new DataSource(), new Reporter(uploads),
                context, "example-app-key", events, uploads, new ApptimizeOptions());

        // These entries must be stored before runTest and getVariableValue read them.
        store.putInfo("signupTest", new TestVariantInfo("greenButton"));
        store.putInfo("welcomeText", new ConfigInfo(String.class, "Hi there!"));

        controller.runTest("signupTest", new SignupTest());
        ApptimizeVar<String> welcomeText = new ApptimizeVar<String>("welcomeText", String.class, null, "Hello");
        // Prints "Hi there!" because the stored String matches the variable's type; with no entry
        // it would print the default "Hello".
        System.out.println("welcomeText: " + controller.getVariableValue(welcomeText));
        controller.trackMetric("signups", 1);
        // Nothing reaches the events file before this flush; afterwards it holds an Access line
        // for each of the two keys and then the metric line with value 1.0.
        controller.flush();
        for (String line : Files.readAllLines(eventsFile.toPath())) {
            System.out.println("flushed: " + line);
        }

        System.out.println("hooks initialized: " + MethodHooks.initialize(context, new AgentContext()));
        MethodHooks.addCallback(Greeter.class.getMethod("greet", String.class), new UnitState() {
            @Override
            public void onCall(Method method, Object thisObject, Object[] args, Object result) {
                System.out.println("callback saw " + method.getName() + "(" + args[0] + ") = " + result);
            }
        });
        // The callback fires after greet returns and prints greet(ann) = hello ann.
        new Greeter().greet("ann");
    }
}
