/*
 * Drives the ClassSearch ID builder in the shared app. Choosing a core class or clicking a cell of
 * the hydroxylation table narrows the twelve-character ID pattern, and its match count shows in
 * the hit field. Family mode instead shows the counts for the selected species family. findBuilder
 * looks up the fields and combo box once, by their order inside the builder. Tests that change the
 * builder's mode or core class set them back at their end.
 */
import static org.junit.Assert.assertEquals;

import id.ClassSearch;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.BeforeClass;
import org.junit.Test;

/** The flavonoid ID builder as MaSVi shows it below "Show Tree View". */
public class ClassSearchTest extends SharedAppletTest {
    /**
     * These are static so that findBuilder can fill them once for every test in the class.
     */
    private static ClassSearch builder;
    private static JTextField idField, hitField;
    private static JComboBox<?> core;

    @BeforeClass
    public static void findBuilder() throws Exception {
        // Only a ClassSearch that is showing is picked.
        builder = AppletFixture.find(app.applet, ClassSearch.class, c -> c.isShowing());
        List<JTextField> fields = AppletFixture.findAll(builder, JTextField.class);
        // By order, the first text field holds the ID pattern and the second the hit count, and
        // the second combo box holds the core class.
        idField = fields.get(0);
        hitField = fields.get(1);
        core = AppletFixture.findAll(builder, JComboBox.class).get(1);
    }

    /**
     * Sends the event straight to the builder on the event thread, at x and y in the builder's own
     * coordinates, with no real pointer involved.
     */
    private static void mouse(int type, int x, int y) throws Exception {
        AppletFixture.onEdt(() -> builder.dispatchEvent(
            new MouseEvent(builder, type, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * The count can arrive after the action that asked for it, so it is polled for up to 20
     * seconds instead of being read at once.
     */
    private static void hitCountIs(String count) throws InterruptedException {
        AppletFixture.waitFor(() -> hitField.getText().equals(count));
    }

    @Test
    public void buildingAnIdCountsAndSearchesItsMatches() throws Exception {
        // Core index 5 fills the third character with 5, and the remaining nine characters stay
        // '?'.
        AppletFixture.onEdt(() -> core.setSelectedIndex(5)); // 5 : Flavonol
        assertEquals("FL5?????????", idField.getText());
        hitCountIs("7");
        // the cell "AC" of the hydroxylation table, clicked
        mouse(MouseEvent.MOUSE_PRESSED, 175, 234);
        // A press and a release at the same point act as a click on the cell, which writes AC into
        // the fifth and sixth characters and cuts the count from 7 to 4.
        mouse(MouseEvent.MOUSE_RELEASED, 175, 234);
        assertEquals("FL5?AC??????", idField.getText());
        hitCountIs("4");

        // The search opens a modal dialog, so the click is posted without waiting, and dialog()
        // reads and closes it.
        AppletFixture.later(() -> AppletFixture.button("ID search").doClick());
        assertEquals("ID: FL5?AC??????\nFlavonoids: 4Hits.", AppletFixture.dialog());
        assertEquals(Set.of("FL5FACNS0001", "FL5FACGL0001", "FL5FACGL0002", "FL5FACGA0001"),
                     marked(fl, true));

        // Reset also clears the core class, leaving FL and ten '?', which count 23.
        AppletFixture.onEdt(() -> AppletFixture.button("Reset").doClick());
        assertEquals("FL??????????", idField.getText());
        hitCountIs("23");
    }

    @Test
    public void familyModeShowsTheStatisticOfTheSelectedFamily() throws Exception {
        // Family mode works from the species selection, so a family is selected first.
        AppletFixture.select(sp, "ROSACEAE");
        JToggleButton family = (JToggleButton)AppletFixture.button("Family");
        JToggleButton id = (JToggleButton)AppletFixture.button("ID");
        try {
            AppletFixture.onEdt(family::doClick);
            assertEquals("ROSACEAE", idField.getText());
            assertEquals("8", hitField.getText());
            // The core class also filters the family's count, cutting 8 down to 4 flavonols.
            AppletFixture.onEdt(() -> core.setSelectedIndex(5)); // Flavonols only
            assertEquals("4", hitField.getText());

            // back in ID mode: the pattern built in Family mode, and its count
            AppletFixture.onEdt(id::doClick);
            // Going back to ID mode keeps the pattern chosen in Family mode and counts it again.
            assertEquals("FL5?????????", idField.getText());
            hitCountIs("7");
            // a count still on its way when Family mode is picked leaves the family's count
            AppletFixture.onEdt(() -> {
                core.setSelectedIndex(0);
                family.doClick();
            });
            // The ID-mode count asked for by setSelectedIndex(0) is still pending when Family mode
            // is picked in the same task. The pause lets it arrive, and the field must still show
            // the family's 8.
            Thread.sleep(500);
            assertEquals("8", hitField.getText());
        } finally {
            // Puts back the first core class and ID mode for the other tests, even after a
            // failure.
            AppletFixture.onEdt(() -> {
                core.setSelectedIndex(0);
                AppletFixture.button("ID").doClick();
            });
        }
    }

    @Test
    public void thePanelPaintsWithAHoveredPatternHeader() throws Exception {
        // Only checks that painting with a header under the mouse finishes without throwing; the
        // image itself is never compared.
        BufferedImage image = new BufferedImage(650, 610, BufferedImage.TYPE_INT_ARGB);
        for (int[] xy : new int[][] {{110, 210}, {85, 230}}) { // a column and a row header
            mouse(MouseEvent.MOUSE_MOVED, xy[0], xy[1]);
            AppletFixture.onEdt(() -> builder.paint(image.createGraphics()));
        }
    }
}
