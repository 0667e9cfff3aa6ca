/*
 * Drives ExperimentController from another package, the way an app would, with a fresh store and
 * fresh queue files in a temporary folder for each test. The tests cover running a test's stored
 * variant and falling back to baseline, and reading variables with their defaults and type checks.
 * They also check that tracked calls wait in the queue until flush and are kept when the file
 * can't be written, and they exercise the static property readers. Queue files are read back as
 * lines, and expected event lines are built with the same session id and tab-separated layout the
 * store writes.
 */
package com.apptimize.app;

import static com.apptimize.ExperimentController.getBooleanProperty;
import static com.apptimize.ExperimentController.getEnvironmentName;
import static com.apptimize.ExperimentController.getLongProperty;
import static com.apptimize.ExperimentController.getOptionalBooleanProperty;
import static com.apptimize.ExperimentController.getPlatform;
import static com.apptimize.ExperimentController.getPropertyValue;
import static com.apptimize.ExperimentController.normalizeProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.ConfigInfo;
import com.apptimize.CustomVariableInfo;
import com.apptimize.DataSource;
import com.apptimize.Event;
import com.apptimize.EventType;
import com.apptimize.ExperimentController;
import com.apptimize.ExperimentStore;
import com.apptimize.InvalidPropertyException;
import com.apptimize.QueueProvider;
import com.apptimize.Reporter;
import com.apptimize.TestVariantInfo;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uses the library from outside its package, as an app does. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentControllerTest {
    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards, so queue files
     * never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Names of the ButtonTest methods that ran, in the order they ran.
     */
    private final List<String> ran = new ArrayList<String>();
    /**
     * A plain String variable with the default "blue" and no custom type.
     */
    private final ApptimizeVar<String> color = new ApptimizeVar<String>("color", String.class, null, "blue");
    private File events;
    private File uploads;
    private ExperimentStore store;
    private ExperimentController controller;

    /**
     * Public, unlike HiddenTest, whose variant the controller does not run; variantC declares a
     * checked exception and variantD always throws.
     */
    public class ButtonTest extends ApptimizeTest {
        public void baseline() { ran.add("baseline"); }
        public void variantB() { ran.add("variantB"); }
        public void variantC() throws IOException { ran.add("variantC"); }
        public void variantD() { throw new IllegalStateException("variantD failed"); }
    }

    /**
     * A private subclass, so runTest runs baseline even though it overrides variantB.
     */
    private class HiddenTest extends ButtonTest {
        @Override
        public void variantB() { ran.add("hidden"); }
    }

    @Before
    public void build() {
        build(folder.getRoot());
    }

    /**
     * Takes the directory so a test can point the queues at a folder that doesn't exist yet; both
     * queues are shared by one store and one controller.
     */
    private void build(File dir) {
        events = new File(dir, "events");
        uploads = new File(dir, "uploads");
        QueueProvider eventQueue = new QueueProvider(events);
        QueueProvider uploadQueue = new QueueProvider(uploads);
        store = new ExperimentStore(eventQueue);
        controller = new ExperimentController(store, new DataSource(), new Reporter(uploadQueue),
                RuntimeEnvironment.getApplication(), "app-key", eventQueue, uploadQueue, new ApptimizeOptions());
    }

    private static List<String> lines(File file) throws IOException {
        // A queue that was never flushed leaves no file, which reads here as no lines.
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    private String line(String type, String id, Object properties) {
        // Rebuilds a queued line: session id, type name, id and the properties' toString,
        // separated by tabs.
        return controller.getSessionId() + "\t" + type + "\t" + id + "\t" + properties;
    }

    @Test
    public void runTestRunsTheStoredVariant() throws IOException {
        store.putInfo("buttonTest", new TestVariantInfo("variantB"));
        final List<String> heard = new ArrayList<String>();
        controller.addRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String testName, String variantName) {
                heard.add(testName + "/" + variantName);
            }
        });

        // A variant that completes normally makes runTest return null.
        assertNull(controller.runTest("buttonTest", new ButtonTest()));
        assertEquals(Arrays.asList("variantB"), ran);
        // The listener hears the test name and the variant method that ran.
        assertEquals(Arrays.asList("buttonTest/variantB"), heard);
        assertEquals("variantB", controller.getTestInfos().get("buttonTest").getMethodName());
        controller.flush();
        // Running the test queues one Access line with an empty property map.
        assertEquals(Arrays.asList(line("Access", "buttonTest", "{}")), lines(events));
    }

    @Test
    public void baselineRunsWhenTheVariantCantBe() {
        // Four cases that fall back to baseline: no stored entry, a variant method that doesn't
        // exist, a variant declaring a checked exception, and a private test class.
        controller.runTest("unknownTest", new ButtonTest());
        store.putInfo("missingMethod", new TestVariantInfo("variantZ"));
        controller.runTest("missingMethod", new ButtonTest());
        store.putInfo("checkedException", new TestVariantInfo("variantC"));
        controller.runTest("checkedException", new ButtonTest());
        store.putInfo("hiddenClass", new TestVariantInfo("variantB"));
        controller.runTest("hiddenClass", new HiddenTest());
        assertEquals(Collections.nCopies(4, "baseline"), ran);
    }

    @Test
    public void runtimeExceptionOfTheVariantIsReturned() {
        store.putInfo("buttonTest", new TestVariantInfo("variantD"));
        // A RuntimeException thrown by the variant is caught and returned instead of thrown.
        assertEquals("variantD failed", controller.runTest("buttonTest", new ButtonTest()).getMessage());
    }

    @Test
    public void variableValueComesFromTheStore() throws IOException {
        store.putInfo("color", new ConfigInfo(String.class, "red"));
        assertEquals("red", controller.getVariableValue(color));
        controller.flush();
        // Reading the variable also queues an Access line.
        assertEquals(Arrays.asList(line("Access", "color", "{}")), lines(events));
    }

    @Test
    public void variableFallsBackToItsDefault() {
        // The default comes back when there is no entry, when the entry's value is null, and after
        // the entry is removed.
        assertEquals("blue", controller.getVariableValue(color));
        store.putInfo("color", new ConfigInfo(String.class, null));
        assertEquals("blue", controller.getVariableValue(color));
        store.putInfo("color", new ConfigInfo(String.class, "red"));
        controller.removeVariable("color");
        assertEquals("blue", controller.getVariableValue(color));
    }

    @Test
    public void wrongTypesGiveTheDefaultAndAreReported() throws IOException {
        // An Integer entry for a String variable gives the default and queues an error.
        store.putInfo("color", new ConfigInfo(Integer.class, 7));
        assertEquals("blue", controller.getVariableValue(color));
        ApptimizeVar<String> theme = new ApptimizeVar<String>("theme", String.class, "palette", "light");
        // A plain ConfigInfo for a custom-typed variable is rejected, and so is the custom type
        // "font" against "palette"; only a matching custom type yields the stored value.
        store.putInfo("theme", new ConfigInfo(String.class, "dark"));
        assertEquals("light", controller.getVariableValue(theme));
        store.putInfo("theme", new CustomVariableInfo(String.class, "font", "dark"));
        assertEquals("light", controller.getVariableValue(theme));
        store.putInfo("theme", new CustomVariableInfo(String.class, "palette", "dark"));
        assertEquals("dark", controller.getVariableValue(theme));
        controller.flush();
        // Three rejections produce three VariableHasWrongType lines in the upload file; the match
        // adds none.
        assertEquals(Collections.nCopies(3, "VariableHasWrongType"), lines(uploads));
    }

    @Test
    public void trackedCallsAreFlushedInOrder() throws IOException {
        controller.trackMetric("score", 3.5);
        controller.trackAmount("revenue", 9.99);
        controller.trackEvent("signup", EventType.Event, Collections.<String, Object>singletonMap("plan", "free"));
        Event purchase = new Event("purchase");
        controller.setEventProperty(purchase, "item", "hat");
        controller.setEventProperties(purchase, Collections.<String, Object>singletonMap("size", 7));
        controller.logEvent(purchase);
        controller.setAttribute("age", 30);
        Map<String, Object> purchaseProperties = new HashMap<String, Object>();
        purchaseProperties.put("item", "hat");
        purchaseProperties.put("size", 7);
        assertEquals(purchaseProperties, controller.getEventProperties(purchase));
        // Nothing is written to the file before flush.
        assertEquals(Collections.emptyList(), lines(events));

        controller.flush();
        // The second flush adds nothing, because the first one cleared the pending lines.
        controller.flush();
        // Lines keep the order of the calls; purchase carries the properties set before logEvent,
        // and the values print as 3.5, 9.99 and 30.
        assertEquals(Arrays.asList(line("Metric", "score", "{value=3.5}"), line("Amount", "revenue", "{value=9.99}"),
                line("Event", "signup", "{plan=free}"), line("Event", "purchase", purchaseProperties),
                line("Attribute", "age", "{value=30}")), lines(events));
    }

    @Test
    public void unwritableQueueKeepsItsLinesUntilItCanWrite() throws IOException {
        // The queues point into a folder that doesn't exist yet, so the first flush fails.
        File later = new File(folder.getRoot(), "later");
        build(later);
        controller.trackMetric("score", 1);
        controller.flush();
        assertTrue(later.mkdir());
        controller.flush();
        // The failed flush kept the line, so the second flush writes it once; the int 1 prints as
        // 1.0 because trackMetric takes a double.
        assertEquals(Arrays.asList(line("Metric", "score", "{value=1.0}")), lines(events));
    }

    @Test
    public void normalizePropertiesTrimsTheValidKeyAndRejectsOthers() {
        Properties properties = new Properties();
        // A value stored under the empty key has its surrounding spaces trimmed in place.
        properties.setProperty("", "  value ");
        normalizeProperties(properties);
        assertEquals("value", properties.getProperty(""));
        // Adding any other key makes normalizeProperties throw InvalidPropertyException.
        properties.setProperty("appKey", "key");
        try {
            normalizeProperties(properties);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof InvalidPropertyException);
        }
    }

    @Test
    public void longPropertyIsParsedOrRejected() throws InvalidPropertyException {
        Properties properties = new Properties();
        // A missing value gives null, "42" parses to the Long 42, and "4x" is rejected with
        // InvalidPropertyException.
        assertNull(getLongProperty(properties));
        properties.setProperty("", "42");
        assertEquals(Long.valueOf(42), getLongProperty(properties));
        properties.setProperty("", "4x");
        try {
            getLongProperty(properties);
            fail();
        } catch (InvalidPropertyException expected) {
        }
    }

    @Test
    public void propertyReadersGiveTheValueOrTheirDefault() {
        Properties empty = new Properties();
        // With no value, the string readers and the optional boolean reader return null and
        // getBooleanProperty returns false; once "true" is set, each of them reads it.
        assertNull(getPlatform(empty));
        assertNull(getEnvironmentName(empty));
        assertNull(getOptionalBooleanProperty(empty));
        assertFalse(getBooleanProperty(empty));
        Properties set = new Properties();
        set.setProperty("", "true");
        assertEquals("true", getPlatform(set));
        assertEquals("true", getEnvironmentName(set));
        assertEquals("true", getPropertyValue(set));
        assertTrue(getOptionalBooleanProperty(set));
        assertTrue(getBooleanProperty(set));
    }
}
