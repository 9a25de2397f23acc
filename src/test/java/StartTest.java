/*
 * Runs two start-up checks. The first builds a fixture, reads node IDs, levels, labels and a
 * parent link from both trees, then closes the tree frame and reopens it with its button. The
 * second points a bare applet at a port with no listener and expects a download failure dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import general.ArraysNode;
import general.ArraysTree;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The start, both trees read from the server, and "Show Tree View". */
public class StartTest {
    private AppletFixture app;

    @After
    public void tearDown() throws Exception {
        // Only the first test sets app. The second builds its applet through AppletHost and
        // disposes of it itself.
        if (app != null) app.stop();
    }

    @Test
    public void startShowsBothTreesAndShowTreeViewBringsTheFrameBack() throws Exception {
        app = new AppletFixture();

        ArraysTree sp = app.speciesPanel.getTree();
        ArraysNode[] spNodes = sp.getAllNodes();
        assertEquals("PLANTAE", spNodes[0].getID());
        ArraysNode rosa = spNodes[AppletFixture.index(sp, "ROSA CANINA")];
        assertEquals(20, rosa.getLevel());
        assertEquals("Rosa canina", rosa.getLabel(false));
        assertEquals("イヌバラ", rosa.getNameLabel(true));
        assertEquals(16, spNodes[AppletFixture.index(sp, "ROSACEAE")].getLevel());
        // Covers every species node, not only the ones asserted above.
        for (ArraysNode n : spNodes) assertFalse(n.getLabel(false).startsWith("N/A"));

        ArraysTree fl = app.flavonoidPanel.getTree();
        assertEquals("FL", fl.getAllNodes()[0].getID());
        ArraysNode quercetin = fl.getAllNodes()[AppletFixture.index(fl, "FL5FACNS0001")];
        assertEquals("Quercetin", quercetin.getLabel(false));
        assertEquals("FL5F", fl.getAllNodes()[quercetin.getNodeParent()].getID());

        // Sends a window-closing event instead of calling setVisible(false), then waits for the
        // frame to hide before pressing the button on the event thread.
        app.treeViewer.dispatchEvent(new WindowEvent(app.treeViewer, WindowEvent.WINDOW_CLOSING));
        AppletFixture.waitFor(() -> !app.treeViewer.isVisible());
        AppletFixture.onEdt(() -> AppletFixture.button("Show Tree View").doClick());
        assertTrue(app.treeViewer.isVisible());
    }

    @Test
    public void aStartWhoseTreesCannotBeReadSaysSoAndClosesTheProgressWindow() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. Closing the socket at once leaves that port
        // with no listener, so the applet's download is refused.
        try (ServerSocket nobody = new ServerSocket(0)) {
            port = nobody.getLocalPort();
        }
        MaSVi applet = AppletHost.start("protocol=http", "codeBaseURL=/localhost:" + port,
                                        "dataBasePath=", "cgiBasePath=cgi-bin/");
        try {
            assertEquals("Failed download.", AppletFixture.dialog());
            // The Progress frame may still be showing when the dialog returns, so the test polls
            // until no showing frame has that title.
            AppletFixture.waitFor(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (f.isShowing() && f.getTitle().equals("Progress")) return false;
                }
                return true;
            });
            // The predicate accepts any button, so this checks whichever JButton find returns.
            assertFalse(AppletFixture.find(applet, JButton.class, b -> true).isEnabled());
        } finally {
            // dispose() sends no closing event, so the window's exit-on-close setting does not end
            // the test JVM.
            SwingUtilities.getWindowAncestor(applet).dispose();
        }
    }
}
