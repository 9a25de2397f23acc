/*
 * Checks the Japanese user interface. One test scans the main sources for every message ID passed
 * to Lang.getMes as literals and looks each one up in lang.txt under JP. The other sets the
 * default locale to Japan before starting its own AppletFixture, then reads the panel titles, a
 * tooltip, the search bar and a tree path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import general.CollapsiblePanel;
import general.Lang;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.Test;

/** The Japanese user interface from lang.txt. */
public class LangTest {
    /**
     * Matches Lang.getMes( followed by one or more string literals joined by '+', with the
     * literals in group 1. A call whose argument starts with a variable has no literal to match,
     * so it is not counted.
     */
    private static final Pattern CALL =
        Pattern.compile("Lang\\.getMes\\(\\s*((?:\"(?:[^\"\\\\]|\\\\.)*\"\\s*\\+?\\s*)+)");
    /**
     * Escaped characters are allowed inside the quotes, so \" does not end a literal; group 1 is
     * the text between the quotes.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** The message IDs that the code passes to Lang.getMes, its string literals joined. */
    private static List<String> messageIDs() throws Exception {
        List<String> ids = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The cast turns the stream's iterator into an Iterable, so the for loop can let the
            // checked IOException of Files.readString propagate.
            for (Path file : (Iterable<Path>)files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher call = CALL.matcher(Files.readString(file));
                while (call.find()) {
                    StringBuilder id = new StringBuilder();
                    Matcher literal = LITERAL.matcher(call.group(1));
                    while (literal.find()) {
                        // Only the \n and \" escapes are turned back into characters. For example,
                        // the literals "a\n" + "b" give the ID a, a line break, then b.
                        id.append(literal.group(1).replace("\\n", "\n").replace("\\\"", "\""));
                    }
                    ids.add(id.toString());
                }
            }
        }
        return ids;
    }

    @Test
    public void everyMessageOfTheCodeIsInLangTxt() throws Exception {
        List<String> ids = messageIDs();
        // Requiring more than 60 IDs stops a regex that finds nothing from passing with an empty
        // list.
        assertTrue(ids.size() > 60);
        Lang.setMap(new BufferedReader(new InputStreamReader(
            MaSVi.class.getResourceAsStream("lang.txt"), StandardCharsets.UTF_8)), "JP");
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            // getMes returns the ID itself when lang.txt lacks it, as the next assertions show.
            if (Lang.getMes(id).equals(id)) missing.add(id); // no message is its own translation
        }
        assertEquals(List.of(), missing);

        // an ID that the file lacks, and arguments with '$' and '\', come out as they are
        assertEquals("No such message", Lang.getMes("No such message"));
        // The argument must replace [ARG] as literal text. As a regex replacement, "$1" would be
        // read as a group reference and "\" as an escape.
        assertEquals("Saved to C:\\Temp\\$1.txt",
                     Lang.getMes("Saved to [ARG]", new String[] {"C:\\Temp\\$1.txt"}));
    }

    @Test
    public void theJapaneseLocaleShowsTheJapaneseInterface() throws Exception {
        // The locale is set before the fixture exists, so MaSVi starts with it.
        Locale.setDefault(Locale.JAPAN);
        AppletFixture app = new AppletFixture();
        try {
            List<CollapsiblePanel> bars = AppletFixture.findAll(app.treeViewer, CollapsiblePanel.class);
            assertEquals("生物種ツリー", bars.get(0).getTitle());
            assertEquals("フラボノイドツリー", bars.get(1).getTitle());
            assertEquals("オンのとき、もう一方のツリーで関連するノードを検索します。",
                AppletFixture.panelButton(app.speciesPanel, TreePanel.BUTTON_SWITCH).getToolTipText());

            ImageViewer bar = AppletFixture.find(app.treeViewer, ImageViewer.class, v -> true);
            assertEquals("生物種名で", AppletFixture.find(bar, JComboBox.class, c -> true).getSelectedItem());
            assertTrue(AppletFixture.find(bar, JButton.class, b -> b.getText().equals("検索")) != null);
            // Before any search, the hit field shows a dash in place of the count.
            assertEquals("- 件", app.hits());

            int rosa = AppletFixture.index(app.speciesPanel.getTree(), "ROSA CANINA");
            // Tree labels are translated too: the path of ROSA CANINA ends with its Japanese name.
            assertTrue(app.speciesPanel.getToRootPath(rosa).endsWith(", イヌバラ ]"));
        } finally {
            app.stop();
        }
    }
}
