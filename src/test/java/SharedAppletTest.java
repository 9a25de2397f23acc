/*
 * Builds one applet fixture per test class, keeps its species and flavonoid trees in static fields
 * for subclasses, and stops it after the class's last test.
 */
import general.ArraysTree;

import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Test classes that share one started applet, whose tree marks are cleared before each test. */
public abstract class SharedAppletTest {
    protected static AppletFixture app;
    protected static ArraysTree sp, fl;

    @BeforeClass
    public static void start() throws Exception {
        app = new AppletFixture();
        sp = app.speciesPanel.getTree();
        fl = app.flavonoidPanel.getTree();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Before
    public void clear() throws Exception {
        app.clear();
    }

    protected static Set<String> marked(ArraysTree tree, boolean leavesOnly) {
        // Set.copyOf returns an unmodifiable set, so order and duplicates from checked() are
        // dropped, and a null entry would throw.
        return Set.copyOf(AppletFixture.checked(tree, leavesOnly));
    }
}
