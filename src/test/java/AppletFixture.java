import general.ArraysNode;
import general.ArraysTree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the web server stand-in and MaSVi through the host stand-in, as the start command does,
 * and drives the Swing components that MaSVi builds.
 */
public class AppletFixture {
    /**
     * Public so tests can stop the server to make later downloads fail.
     */
    public final WebServer server;
    public final MaSVi applet;
    public final JFrame treeViewer;
    public final TreePanel speciesPanel;
    public final TreePanel flavonoidPanel;
    /**
     * Static, so every fixture of the JVM shares it; output() empties it.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        // Every byte printed goes to the console and is also kept in OUT. The lock matters because
        // any thread may print while output() reads and resets OUT.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (OUT) { OUT.write(b); }
            }
        }, true));
    }

    /** Starts with the start command's parameters, followed by the given name=value ones. */
    public AppletFixture(String... params) throws Exception {
        // Port 0 lets the system pick a free port, so the URL below can only be built after
        // start().
        server = new WebServer(0, Paths.get("stubs"));
        server.start();
        List<String> args = new ArrayList<>(List.of("protocol=http",
            "codeBaseURL=/localhost:" + server.getPort(), "dataBasePath=", "cgiBasePath=cgi-bin/"));
        // The given parameters come after the fixed four.
        args.addAll(List.of(params));
        applet = AppletHost.start(args.toArray(new String[0]));
        // The frame field is private and read by reflection; it stays null until MaSVi has built
        // the frame.
        waitFor(() -> MaSVi.progress >= 20 && field(MaSVi.class, applet, "jf") != null);
        treeViewer = (JFrame)field(MaSVi.class, applet, "jf");
        // Component order decides which panel is which: the first found is the species tree, the
        // second the flavonoid tree.
        List<TreePanel> panels = findAll(treeViewer, TreePanel.class);
        speciesPanel = panels.get(0);
        flavonoidPanel = panels.get(1);
        // The trees learn their font metrics, which mouse hits need, on their first paint. MaSVi
        // packs, sizes and shows the frame off the event thread, and now and then the frame keeps
        // its packed size, too low for the trees to be painted: resize it then, as a user would.
        for (TreePanel p : panels) {
            // Each poll that finds the tree unpainted queues one more resize, every 20 ms, until
            // the deadline.
            waitFor(() -> {
                boolean painted = field(ArraysTree.class, p.getTree(), "metrics") != null;
                if (!painted) SwingUtilities.invokeLater(() -> treeViewer.setSize(600, 600));
                return painted;
            });
        }
    }

    /** Waits until the search that the flavonoid or species parameter starts has returned. */
    public void waitForStartSearch() throws InterruptedException {
        waitFor(() -> field(MaSVi.class, applet, "firstSearch") == null);
    }

    /**
     * Reflection failures become an AssertionError, which lambdas such as BooleanSupplier may
     * throw.
     */
    private static Object field(Class<?> type, Object of, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Closes the tree frame, the window that holds the applet, then the server. Without this,
     * dialog() and button() could find another fixture's windows.
     */
    public void stop() throws Exception {
        treeViewer.dispose();
        SwingUtilities.getWindowAncestor(applet).dispose();
        server.stop();
    }

    /** Clears the marks of both trees. */
    public void clear() throws Exception {
        onEdt(() -> {
            speciesPanel.clear();
            flavonoidPanel.clear();
        });
    }

    /**
     * Depth first, in component order; the root itself is never included, and a match's own
     * children are searched too.
     */
    public static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(findAll((Container)c, type));
        }
        return found;
    }

    /**
     * Returns the first match in findAll's order, or null if there is none.
     */
    public static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        for (T c : findAll(root, type)) if (test.test(c)) return c;
        return null;
    }

    /** The button, of any window, whose text is the given one. */
    public static AbstractButton button(String text) {
        // Windows are searched in Window.getWindows() order, and a button matches by text alone,
        // showing or not.
        for (Window w : Window.getWindows()) {
            AbstractButton b = find(w, AbstractButton.class, x -> text.equals(x.getText()));
            if (b != null) return b;
        }
        throw new AssertionError("no button " + text);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms on the calling thread, not the event thread, and fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Returns only after r has run, so the checks that follow see its effects.
     */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs r on the event thread without waiting, for actions that open a modal dialog. */
    public static void later(Runnable r) throws Exception {
        // invokeAndWait would block as long as a modal dialog stays open. The 50 ms give the event
        // thread time to start r; they do not make sure it has finished.
        SwingUtilities.invokeLater(r);
        Thread.sleep(50);
    }

    /** Waits for a message dialog, closes it with OK and returns its message. */
    public static String dialog() throws Exception {
        // An array, so that the lambda can set it.
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Takes the first option pane of the first showing dialog.
                    pane[0] = find(w, JOptionPane.class, p -> true);
                    if (pane[0] != null) return true;
                }
            }
            return false;
        });
        // Read before the dialog closes; a null message gives "null".
        String message = String.valueOf(pane[0].getMessage());
        // Setting the value, as the OK button does, makes the option pane's dialog close.
        onEdt(() -> pane[0].setValue(JOptionPane.OK_OPTION));
        // Waiting until it is hidden keeps the next dialog() from finding this one again.
        waitFor(() -> !pane[0].isShowing());
        return message;
    }

    public static boolean dialogShowing() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) return true;
        }
        return false;
    }

    /**
     * The first node with this ID; fails if there is none.
     */
    public static int index(ArraysTree tree, String id) {
        ArraysNode[] nodes = tree.getAllNodes();
        for (int i = 0; i < nodes.length; i++) if (nodes[i].getID().equals(id)) return i;
        throw new AssertionError("no node " + id);
    }

    /** IDs of the checked nodes, leaves only or all. */
    public static List<String> checked(ArraysTree tree, boolean leavesOnly) {
        List<String> ids = new ArrayList<>();
        for (ArraysNode n : tree.getAllNodes()) {
            if (n.isChecked() && (!leavesOnly || n.isLeaf())) ids.add(n.getID());
        }
        return ids;
    }

    /** Presses or clicks the mouse on a node's label, made visible first. */
    public static void mouse(ArraysTree tree, String id, int type, int button) throws Exception {
        mouse(tree, id, type, button, 40, 1);
    }

    /** The same, dx pixels into the node's row: 4 is its handle, 22 its tick box, 40 its label. */
    public static void mouse(ArraysTree tree, String id, int type, int button, int dx, int clicks)
            throws Exception {
        int index = index(tree, id);
        int[] xy = new int[2];
        onEdt(() -> {
            // Expanding the parent's path gives the node a row, so the row and the x below are
            // valid.
            tree.expandToRoot(tree.getAllNodes()[index].getNodeParent());
            // x counts levels below the shown root: a child of the root starts at 0, so with dx 40
            // it is hit at x 40, and a grandchild at WIDTH + 40.
            xy[0] = (tree.getPhysicalLevel(index) - tree.getPhysicalLevel(tree.getRootIndex()) - 1)
                    * ArraysTree.WIDTH + dx;
            // The middle of the node's row.
            xy[1] = tree.getRow(index) * ArraysTree.HEIGHT + ArraysTree.HEIGHT / 2;
        });
        // Only a right button gets a modifier mask; a left press is sent with none.
        int modifiers = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0;
        later(() -> tree.dispatchEvent(new MouseEvent(tree, type, System.currentTimeMillis(),
            modifiers, xy[0], xy[1], clicks, false, button)));
        // The empty task runs only after the dispatch queued before it, so the event has been
        // handled on return.
        onEdt(() -> {});
    }

    public static void key(ArraysTree tree, int keyCode) throws Exception {
        later(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
        onEdt(() -> {});
    }

    /** Right-clicks a node's label and picks an item of the menu that opens. */
    public static void menu(ArraysTree tree, String id, String item) throws Exception {
        mouse(tree, id, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3);
        // Both the press and the click are sent before the menu is looked for among the showing
        // items.
        mouse(tree, id, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3);
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                JMenuItem m = find(w, JMenuItem.class, x -> x.isShowing() && item.equals(x.getText()));
                if (m != null) {
                    m.doClick();
                    return;
                }
            }
            throw new AssertionError("no menu item " + item);
        });
    }

    /** One of a tree panel's buttons, by its TreePanel.BUTTON_* index. */
    public static AbstractButton panelButton(TreePanel panel, int index) {
        // Component 1 of a panel holds its buttons, in TreePanel.BUTTON_* order.
        return (AbstractButton)((Container)panel.getComponent(1)).getComponent(index);
    }

    /** Selects a node by mouse, as a user clicking its label. */
    public static void select(ArraysTree tree, String id) throws Exception {
        mouse(tree, id, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
    }

    /** Types text in the search bar, picks the target (a SearchEvent flag), searches. */
    public void search(String text, int target, int modifiers) throws Exception {
        ImageViewer bar = find(treeViewer, ImageViewer.class, v -> true);
        onEdt(() -> {
            // The editable field is the query; the read-only one is the hit count that hits()
            // reads.
            find(bar, JTextField.class, JTextField::isEditable).setText(text);
            find(bar, JComboBox.class, c -> true).setSelectedIndex(target);
        });
        // The search button is taken as the only button of the bar with text.
        JButton button = find(bar, JButton.class, b -> !b.getText().isEmpty());
        later(() -> {
            // The listeners are called directly, so that modifiers such as SHIFT_MASK reach them,
            // which doClick cannot pass.
            for (ActionListener l : button.getActionListeners()) {
                l.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "", modifiers));
            }
        });
    }

    /** The hit count field of the search bar. */
    public String hits() {
        ImageViewer bar = find(treeViewer, ImageViewer.class, v -> true);
        return find(bar, JTextField.class, f -> !f.isEditable()).getText();
    }

    /** Everything printed on standard output since the last call. */
    public static String output() {
        // Under one lock no byte is lost between reading and resetting.
        synchronized (OUT) {
            String s = OUT.toString();
            OUT.reset();
            return s;
        }
    }
}
