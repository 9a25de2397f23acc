/*
 * Checks that ID searches, the searches set off by the flavonoid and species start parameters, and
 * the related searches that a selection in one tree starts in the other all mark the expected
 * nodes and show the expected dialog text. Most tests work on the shared app and its sp and fl
 * trees. Tests that need start parameters or a stopped server build their own AppletFixture and
 * stop it in a finally block.
 */
import static org.junit.Assert.assertEquals;

import event.SearchEvent;

import general.ArraysTree;

import java.awt.event.KeyEvent;
import java.util.Set;

import org.junit.Test;

/** The searches that go through map.cgi, category.cgi and id.cgi, those of the start too. */
public class CgiSearchTest extends SharedAppletTest {
    @Test
    public void idSearchMarksExactlyTheMatchingLeaves() throws Exception {
        // The pattern matches an ID position by position, with each '?' taking any character:
        // FL5FAANS0001 fits with A, A, S, 0, 0 and 1 in the six '?' places.
        app.search("FL5F??N?0???", SearchEvent.FLAG_METABID, 0);
        // The dialog writes the count and "Hits." with no space between them, while the hit field
        // shows "3 Hits".
        assertEquals("ID: FL5F??N?0???\nFlavonoids: 3Hits.", AppletFixture.dialog());
        assertEquals(Set.of("FL5FAANS0001", "FL5FACNS0001", "FL5FAGNS0001"), marked(fl, true));
        assertEquals("3 Hits", app.hits());
    }

    @Test
    public void startParametersRunTheirSearch() throws Exception {
        // Start parameters only reach MaSVi through AppletHost.start, so this test needs a fixture
        // of its own.
        AppletFixture withId = new AppletFixture("flavonoid=FL5FACNS0001");
        try {
            assertEquals("ID: FL5FACNS0001\nFlavonoids: 1Hits.", AppletFixture.dialog());
            // This waits until MaSVi's firstSearch field is null, so the marks are read only after
            // the start search has returned.
            withId.waitForStartSearch();
            assertEquals(Set.of("FL5FACNS0001"), marked(withId.flavonoidPanel.getTree(), true));
        } finally {
            // Stopping disposes this fixture's windows even when an assertion fails, so later
            // calls to dialog or button cannot find them.
            withId.stop();
        }
        AppletFixture withSpecies = new AppletFixture("species=Rosa canina");
        try {
            // "Rosa" matches Rosales, Rosaceae, Rosa and Rosa canina
            assertEquals("Word: Rosa\nFlavonoids: 0\nSpecies: 4\nTotal 4 Hits.", AppletFixture.dialog());
            // The dialog searched for the first word only, "Rosa", which explains four hits for
            // one species.
            withSpecies.waitForStartSearch();
            // With false, marked counts inner nodes as well, so the order, family and genus count
            // alongside the species.
            assertEquals(Set.of("ROSALES", "ROSACEAE", "ROSA", "ROSA CANINA"),
                         marked(withSpecies.speciesPanel.getTree(), false));
        } finally {
            withSpecies.stop();
        }
    }

    @Test
    public void selectingASpeciesMarksItsFlavonoids() throws Exception {
        AppletFixture.select(sp, "PRUNUS AVIUM");
        assertEquals(Set.of("FL5FACGL0001", "FL63ACNS0001", "FL63ACNS0002", "FL7AACGL0001"),
                     marked(fl, true));
        // The down arrow selects the next row, and the flavonoid marks are replaced rather than
        // added to: FL5FACGL0001 and FL63ACNS0002 drop out and FL5FACGL0002 comes in.
        AppletFixture.key(sp, KeyEvent.VK_DOWN);
        assertEquals("PRUNUS PERSICA", sp.getAllNodes()[sp.getSelectedIndex()].getID());
        assertEquals(Set.of("FL5FACGL0002", "FL63ACNS0001", "FL7AACGL0001"), marked(fl, true));
    }

    @Test
    public void selectingAFamilyMarksTheFlavonoidsOfAllItsSpecies() throws Exception {
        // A family selection marks the union of its species' flavonoids, so all four of PRUNUS
        // AVIUM's are among the eight.
        AppletFixture.select(sp, "ROSACEAE");
        assertEquals(Set.of("FL1DAANS0001", "FL5FACGA0001", "FL5FACGL0001", "FL5FACGL0002",
                            "FL5FACNS0001", "FL63ACNS0001", "FL63ACNS0002", "FL7AACGL0001"),
                     marked(fl, true));
    }

    @Test
    public void selectingAFlavonoidMarksTheGeneraOfItsSpecies() throws Exception {
        // The marks land on genera such as ROSA, not on species such as ROSA CANINA.
        AppletFixture.select(fl, "FL5FACNS0001");
        assertEquals(Set.of("ALLIUM", "CAMELLIA", "FAGOPYRUM", "MALUS", "MATRICARIA", "ROSA",
                            "STYPHNOLOBIUM"), marked(sp, false));
    }

    @Test
    public void aFailedDownloadIsReportedAndTheProgramGoesOn() throws Exception {
        AppletFixture down = new AppletFixture();
        try {
            // With the server gone, both the related search and the ID search report a failed
            // download instead of hanging.
            down.server.stop();
            AppletFixture.select(down.speciesPanel.getTree(), "ROSA CANINA");
            assertEquals("Failed download.", AppletFixture.dialog());
            down.search("FL5", SearchEvent.FLAG_METABID, 0);
            assertEquals("Failed download.", AppletFixture.dialog());
            down.search("Glycine", SearchEvent.FLAG_SPECIES, 0);
            // The species keyword search still reports its hits with no server, so it needs no
            // download, and the program keeps answering after the two failures.
            assertEquals("Word: Glycine\nFlavonoids: 0\nSpecies: 2\nTotal 2 Hits.", AppletFixture.dialog());
        } finally {
            down.stop();
        }
    }
}
