/*
 * Exercises the tree viewer through its controls: keyword searches from the search bar and their
 * narrowing, the related-search switches, the right-click menu and its Open page item, the panel
 * buttons, mouse and key browsing, and the collapsible side bars. Two tests build a small
 * ArraysTree from MoCAR text and call its reading, search and selection methods directly, with no
 * viewer involved. Switches, the language and show all are set back in finally blocks so the other
 * tests see the shared app as before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import event.SearchEvent;

import general.ArraysNode;
import general.ArraysTree;
import general.ArraysTreeRenderer;
import general.CollapsiblePanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import org.junit.Test;

/** Keyword searches, Open page, tree panels, browsing, side bars. */
public class SearchAndBrowseTest extends SharedAppletTest {
    /**
     * Clicks a panel button by its TreePanel.BUTTON_* index and waits for the click to be handled.
     * It only suits buttons that open no modal dialog.
     */
    private static void click(TreePanel panel, int button) throws Exception {
        AppletFixture.onEdt(() -> AppletFixture.panelButton(panel, button).doClick());
    }

    private static boolean expanded(String id) {
        return sp.getAllNodes()[AppletFixture.index(sp, id)].isExpand();
    }

    /**
     * A node has a negative row when it is not displayed, whether hidden, collapsed under its
     * parent or outside the current root.
     */
    private static boolean shown(String id) {
        return sp.getRow(AppletFixture.index(sp, id)) >= 0;
    }

    @Test
    public void keywordSearchesInBothTrees() throws Exception {
        ImageViewer bar = AppletFixture.find(app.treeViewer, ImageViewer.class, v -> true);
        // The narrowing toggle is the bar's button with the text "x".
        JToggleButton narrow = AppletFixture.find(bar, JToggleButton.class, b -> b.getText().equals("x"));
        JComboBox<?> target = AppletFixture.find(bar, JComboBox.class, c -> true);
        // the first change of target, from the initial "within Species", releases "x" too
        AppletFixture.onEdt(() -> {
            // Ticking x and changing the target run in one task, so the first target change finds
            // x already on.
            narrow.setSelected(true);
            target.setSelectedIndex(0);
        });
        assertFalse(narrow.isSelected());

        // Keyword dialogs count flavonoids and species apart: "Prunus" hits the genus and its two
        // species.
        app.search("Prunus", SearchEvent.FLAG_SPECIES, 0);
        assertEquals("Word: Prunus\nFlavonoids: 0\nSpecies: 3\nTotal 3 Hits.", AppletFixture.dialog());
        assertEquals(Set.of("PRUNUS", "PRUNUS AVIUM", "PRUNUS PERSICA"), marked(sp, false));

        app.search("querc", SearchEvent.FLAG_METABOLITE, 0);
        assertEquals("Word: querc\nFlavonoids: 5\nSpecies: 0\nTotal 5 Hits.", AppletFixture.dialog());
        // The hit field shows the same total as the dialog.
        assertEquals("5 Hits", app.hits());
        assertEquals(Set.of("FL5FACNS0001", "FL5FACGL0001", "FL5FACGL0002", "FL5FACGA0001",
                            "FL4DACNS0001"), marked(fl, true));
        assertEquals(3, marked(sp, false).size()); // the species marks stay

        // narrowed to the ticked nodes: of Isoliquiritigenin, Isoquercitrin, Isoflavonoid and
        // Isoflavone only Isoquercitrin is ticked
        AppletFixture.onEdt(() -> narrow.setSelected(true));
        app.search("iso", SearchEvent.FLAG_METABOLITE, 0);
        assertEquals("Word: iso\nFlavonoids: 1\nSpecies: 0\nTotal 1 Hits.", AppletFixture.dialog());
        // Changing the target turns narrowing off again, so the searches below cover the whole
        // tree.
        AppletFixture.onEdt(() -> target.setSelectedIndex(2));
        assertFalse(narrow.isSelected());

        // With SHIFT_MASK in the modifiers only one flavonoid matches "Quercetin", against five
        // for "querc" without it. The flavonoid marks then hold that one ID.
        app.search("Quercetin", SearchEvent.FLAG_METABOLITE, ActionEvent.SHIFT_MASK);
        assertEquals("Word: Quercetin\nFlavonoids: 1\nSpecies: 0\nTotal 1 Hits.", AppletFixture.dialog());
        assertEquals(Set.of("FL5FACNS0001"), marked(fl, true));

        app.search("   ", SearchEvent.FLAG_METABOLITE, 0);
        // A blank keyword starts no search: no dialog appears within the pause, and the previous
        // mark stays.
        Thread.sleep(300);
        assertFalse(AppletFixture.dialogShowing());
        assertEquals(Set.of("FL5FACNS0001"), marked(fl, true));
    }

    @Test
    public void theSwitchesTurnTheRelatedSearchesOff() throws Exception {
        // With both switches off, a selection in either tree starts no related search.
        click(app.speciesPanel, TreePanel.BUTTON_SWITCH);
        click(app.flavonoidPanel, TreePanel.BUTTON_SWITCH);
        try {
            AppletFixture.select(sp, "ROSA CANINA");
            assertEquals(Set.of(), marked(fl, true));
            AppletFixture.select(fl, "FL5FACNS0001");
            assertEquals(Set.of(), marked(sp, false));
        } finally {
            // The switches are turned back on even after a failure, since other tests rely on
            // related searches.
            click(app.speciesPanel, TreePanel.BUTTON_SWITCH);
            click(app.flavonoidPanel, TreePanel.BUTTON_SWITCH);
        }
    }

    @Test
    public void openPageShowsTheWikiPagesOfFamiliesSpeciesAndFlavonoids() throws Exception {
        // Empties the captured output, so only the lines printed by these five menu picks are read
        // below.
        AppletFixture.output();
        for (String id : new String[] {"ROSACEAE", "ROSA", "ROSA CANINA"}) {
            AppletFixture.menu(sp, id, "Open page(O)");
        }
        for (String id : new String[] {"FL5F", "FL5FACNS0001"}) {
            AppletFixture.menu(fl, id, "Open page(O)");
        }
        // Pages open under wiki/ on the fixture's own server port, in the _blank target. Only
        // three lines are expected: the genus ROSA and the class FL5F print none.
        String base = "showDocument http://localhost:" + app.server.getPort() + "/wiki/";
        StringBuilder shown = new StringBuilder();
        for (String line : AppletFixture.output().split("\n")) {
            if (line.startsWith("showDocument")) shown.append(line).append('\n');
        }
        assertEquals(base + "Category:Rosaceae _blank\n" + base + "Species:Rosa canina _blank\n"
                     + base + "FL5FACNS0001 _blank\n", shown.toString());
    }

    @Test
    public void treePanelButtons() throws Exception {
        // The help button opens a modal message dialog, so it is clicked without waiting.
        AppletFixture.later(() -> AppletFixture.panelButton(app.speciesPanel, TreePanel.BUTTON_HELP).doClick());
        assertTrue(AppletFixture.dialog().startsWith("* The tree represents plant species"));

        int rosa = AppletFixture.index(sp, "ROSA CANINA");
        assertTrue(app.speciesPanel.getToRootPath(rosa).endsWith(", Rosa canina]"));
        // The language button switches the labels to Japanese, and a second click switches them
        // back.
        click(app.speciesPanel, TreePanel.BUTTON_LANG);
        try {
            assertTrue(app.speciesPanel.getToRootPath(rosa).endsWith(", イヌバラ ]"));
        } finally {
            click(app.speciesPanel, TreePanel.BUTTON_LANG);
        }

        // a related search hides the unmarked nodes, unless "show all" is on
        AppletFixture.select(sp, "ROSA CANINA");
        // The related search from ROSA CANINA leaves the flavonoid tree's first node hidden.
        assertTrue(fl.getAllNodes()[0].isHide());
        // With show all on, a new related search leaves that node shown.
        click(app.flavonoidPanel, TreePanel.BUTTON_SHOWALL);
        try {
            AppletFixture.select(sp, "PRUNUS AVIUM");
            assertFalse(fl.getAllNodes()[0].isHide());
        } finally {
            click(app.flavonoidPanel, TreePanel.BUTTON_SHOWALL);
        }

        // Change root makes FL5 the displayed root. The reset button then restores index 0 and
        // clears every mark in that tree, inner nodes included.
        AppletFixture.menu(fl, "FL5", "Change root(A)");
        assertEquals(AppletFixture.index(fl, "FL5"), fl.getRootIndex());
        click(app.flavonoidPanel, TreePanel.BUTTON_RESET);
        assertEquals(0, fl.getRootIndex());
        assertEquals(Set.of(), marked(fl, false));
    }

    @Test
    public void browsingTheTree() throws Exception {
        // the expand handle, a double click and the arrow keys expand and collapse
        AppletFixture.mouse(sp, "ROSALES", MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 4, 1);
        // dx 4 presses the expand handle, which expands the node on the press. A double click on
        // the label at 40 collapses it.
        assertTrue(expanded("ROSALES"));
        AppletFixture.mouse(sp, "ROSALES", MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 40, 2);
        assertFalse(expanded("ROSALES"));
        AppletFixture.select(sp, "ROSALES");
        // With ROSALES selected, right expands it and a second right moves to MORACEAE. Left moves
        // back to ROSALES, and a second left collapses it.
        AppletFixture.key(sp, KeyEvent.VK_RIGHT);
        assertTrue(expanded("ROSALES"));
        AppletFixture.key(sp, KeyEvent.VK_RIGHT);
        assertEquals(AppletFixture.index(sp, "MORACEAE"), sp.getSelectedIndex());
        AppletFixture.key(sp, KeyEvent.VK_LEFT);
        assertEquals(AppletFixture.index(sp, "ROSALES"), sp.getSelectedIndex());
        AppletFixture.key(sp, KeyEvent.VK_LEFT);
        assertFalse(expanded("ROSALES"));

        // the tick box
        AppletFixture.mouse(sp, "ROSALES", MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 22, 1);
        // dx 22 hits the tick box, and a click ticks ROSALES alone, not its descendants; a second
        // click unticks it.
        assertEquals(Set.of("ROSALES"), marked(sp, false));
        AppletFixture.mouse(sp, "ROSALES", MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 22, 1);
        assertEquals(Set.of(), marked(sp, false));

        // the right-click menu
        AppletFixture.menu(sp, "ROSA CANINA", "Check to root(T)");
        // Check to root ticks the node and each ancestor up to PLANTAE, six nodes in all.
        assertEquals(Set.of("PLANTAE", "MAGNOLIOPSIDA", "ROSALES", "ROSACEAE", "ROSA", "ROSA CANINA"),
                     marked(sp, false));
        // Only the unticked children of ROSACEAE are hidden: MALUS goes, the ticked ROSA stays,
        // and MORACEAE, outside ROSACEAE, is untouched.
        AppletFixture.menu(sp, "ROSACEAE", "Hide Uncheck node(H)");
        assertFalse(shown("MALUS"));
        assertTrue(shown("ROSA"));
        assertTrue(shown("MORACEAE"));
        AppletFixture.menu(sp, "ROSACEAE", "Show Uncheck node(S)");
        assertTrue(shown("MALUS"));
        // The recursive form reaches every level below ROSALES, so MORACEAE is hidden as well.
        AppletFixture.menu(sp, "ROSALES", "Hide Uncheck node(recursive)(E)");
        assertFalse(shown("MORACEAE"));
        assertFalse(shown("MALUS"));
        AppletFixture.menu(sp, "ROSALES", "Show Uncheck node(recursive)(V)");
        assertTrue(shown("MORACEAE"));
        assertTrue(shown("MALUS"));
        // With ROSACEAE as root, MORACEAE has no row. Reset root, picked from any node, goes back
        // to index 0.
        AppletFixture.menu(sp, "ROSACEAE", "Change root(A)");
        assertEquals(AppletFixture.index(sp, "ROSACEAE"), sp.getRootIndex());
        assertFalse(shown("MORACEAE"));
        AppletFixture.menu(sp, "ROSA", "Reset root(R)");
        assertEquals(0, sp.getRootIndex());
    }

    /** P holds A, which holds "a;Alpha", and a placeholder N/A, which holds Xi. */
    private static ArraysTree smallTree() {
        // The renderer gets the same single blank 16x16 image for all five icon arrays.
        BufferedImage[] icon = {new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)};
        ArraysTree tree = new ArraysTree(new ArraysTreeRenderer(icon, icon, icon, icon, icon), false, true);
        // The joined parts form one tab-separated line. Each node is written [0][ID]label, '[' and
        // ']' enclose its children, and P's 2 and A's 1 match their child counts. N/A has an empty
        // ID.
        tree.readMoCARformat(String.join("\t", "[0][P]P 2", "[", "[0][A]A 1", "[", "[0][A1]a;Alpha", "]",
                                         "[0][]N/A", "[", "[0][X]Xi", "]", "]"));
        return tree;
    }

    @Test
    public void readingPlainLabelsAndPlaceholders() throws Exception {
        ArraysTree t = smallTree();
        ArraysNode[] nodes = t.getAllNodes();
        // Xi moves up beside A, and stays out of A's subtree
        assertEquals(4, nodes.length);
        // A's subtree counts A itself and A1.
        assertEquals(2, t.getAllNodes(AppletFixture.index(t, "A")).length);
        ArraysNode alpha = nodes[AppletFixture.index(t, "A1")];
        // The label "a;Alpha" splits at ';': false gives the part before it, true the part after.
        // Both parts become lowercase search words.
        assertEquals("a", alpha.getNameLabel(false));
        assertEquals("Alpha", alpha.getNameLabel(true));
        assertEquals(List.of("a", "alpha"), List.of(alpha.getSearchWords()));
        // Xi, which has no ';' part, comes back from getLabel(true) with a trailing space.
        assertEquals("Xi ", nodes[AppletFixture.index(t, "X")].getLabel(true));
    }

    /**
     * The timeout fails the test if one of the searches never returns.
     */
    @Test(timeout = 10000)
    public void searchesAndSelectionOnASmallTree() throws Exception {
        ArraysTree t = smallTree();
        int alpha = AppletFixture.index(t, "A1"), xi = AppletFixture.index(t, "X");
        // P, at index 0, is the common parent of A1 and Xi, now that Xi sits beside A.
        assertEquals(0, t.getCommonParent(new int[] {alpha, xi}));
        assertEquals(alpha, t.searchStringExactMatch("Alpha", false)[0]);
        // each entry's hits stay marked
        t.searchString(new String[] {"alpha", "xi"}, false);
        assertEquals(Set.of("A1", "X"), marked(t, true));

        // After clearSelection, no node is selected, which getSelectedIndex reports as -1.
        t.setSelectedIndex(alpha);
        t.clearSelection();
        assertEquals(-1, t.getSelectedIndex());
    }

    @Test
    public void sideBarsCollapseAndExpandTheTrees() throws Exception {
        // Component 1 of each CollapsiblePanel is the bar whose click collapses or restores that
        // side of the split pane.
        JSplitPane split = AppletFixture.find(app.treeViewer, JSplitPane.class, s -> true);
        List<CollapsiblePanel> panels = AppletFixture.findAll(app.treeViewer, CollapsiblePanel.class);
        for (int side = 0; side < 2; side++) {
            // where the divider goes back to: as measured before the collapse
            int before = side == 0
                ? split.getWidth() - split.getDividerSize() - panels.get(1).getWidth()
                : split.getDividerLocation();
            Component bar = panels.get(side).getComponent(1);
            // The same click, at 10,10 inside the bar, is dispatched twice: once to collapse and
            // once to restore.
            MouseEvent click = new MouseEvent(bar, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false);
            AppletFixture.onEdt(() -> bar.dispatchEvent(click));
            // Collapsing the left side puts the divider at BAR_SIZE. Collapsing the right side
            // puts it BAR_SIZE plus the divider size from the right edge.
            assertEquals(side == 0 ? CollapsiblePanel.BAR_SIZE
                         : split.getWidth() - CollapsiblePanel.BAR_SIZE - split.getDividerSize(),
                         split.getDividerLocation());
            AppletFixture.onEdt(() -> bar.dispatchEvent(click));
            // The second click must bring the divider back to the position measured before the
            // collapse.
            assertEquals(before, split.getDividerLocation());
        }
    }
}
