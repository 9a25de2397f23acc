/*
 * Builds a panel whose bottom edge is a search bar with a pile toggle, a text field, a
 * search-target combo, a search button and a read-only hit counter. Pressing the button, or typing
 * Enter in the field (which clicks the button), reads the text. Unless the text is empty, only
 * spaces, or no listener is set, it sends one SearchEvent to the listener given by
 * setSearchListener. The combo and the pile toggle share state: choosing a different target
 * unticks the pile toggle and updates searchTarget. Callers report result counts back through
 * setHitNumber.
 */
import event.SearchEvent;
import event.SearchListener;

import general.Lang;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

// 検索用のステータスバーを持つパネル。 
public class ImageViewer extends JPanel {
    /**
     * The order of SEARCH_OPTION fixes the combo indices (0 is SEARCH_FLAVONOID, 1 SEARCH_METABID,
     * 2 SEARCH_SPECIES); these are the indices sent in each SearchEvent and accepted by
     * setSearchField.
     */
    private static final String SEARCH_FLAVONOID = Lang.getMes("within Flavonoid");
    private static final String SEARCH_METABID = Lang.getMes("within FlavonoidID");
    private static final String SEARCH_SPECIES = Lang.getMes("within Species");
    private static final String[] SEARCH_OPTION = new String[]{SEARCH_FLAVONOID, SEARCH_METABID, SEARCH_SPECIES};
    
    private JTextField searchField;
    private SearchListener searchListener;
    /**
     * Holds the combo's selected label and is compared with each new selection to detect a real
     * change of target.
     */
    private String searchTarget = SEARCH_SPECIES;
    private JComboBox searchTargetCombo;
    /**
     * Stays null until setStatusBar reaches the pile section; the combo's initial selection is
     * made before its listener is added, so that listener does not run while this is null.
     */
    private JToggleButton pileButton = null;
    private JTextField hitNumField;


    // パネルを構築しレイアウトとステータスバーをセットする。 
    public ImageViewer() {
        setLayout(new BorderLayout());
        add(setStatusBar(), BorderLayout.SOUTH);
    }


    /**
     * ヒット数を表示します。
     */
    public void setHitNumber(int hitNumber) {
        // Replaces the initial "- Hits" placeholder; for example, 12 gives "12 " followed by the
        // localized Hits label.
        hitNumField.setText(hitNumber + " " + Lang.getMes("Hits"));
    }

    /**
     * 検索時に走るリスナーを設定します。
     */
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * 検索対象を取得します。
     */
    public String getSearchTarget() {
        return searchTarget;
    }

    /**
     * 検索語句及び検索対象に何らかのテキストを設定します。
     * @param text　設定する検索文字列
     * @param index　検索対象のインデックス
     */
    public void setSearchField(String text, int index) {
        // Setting the index fires the combo's action listener, so searchTarget follows it and the
        // pile toggle is unticked if the target changes; no search starts here, and the index must
        // be 0 to 2.
        searchField.setText(text);
        searchTargetCombo.setSelectedIndex(index);
    }
    
    // ステータスバーを設定する。
    private JPanel setStatusBar() {
        JPanel statusBar = new JPanel();
            
        hitNumField = new JTextField("- " + Lang.getMes("Hits"), 6);
        hitNumField.setHorizontalAlignment(SwingUtilities.RIGHT);
        hitNumField.setEditable(false);
            
        searchTargetCombo = new JComboBox(SEARCH_OPTION);
        // Index 2 is SEARCH_SPECIES, the target that searchTarget starts with.
        searchTargetCombo.setSelectedIndex(2);
        // 切り替え時はパイル・ボタンを解除する。 
        searchTargetCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // getSelectedItem returns one of the SEARCH_OPTION strings, so reselecting the
                // same target leaves the pile toggle as it is.
                if (!searchTarget.equals(searchTargetCombo.getSelectedItem()))
                    pileButton.setSelected(false);

                searchTarget = (String)searchTargetCombo.getSelectedItem();
            }
        });
        
        // The prompt is an ordinary value, not a hint; the focus listener below selects it so that
        // typing replaces it.
        searchField = new JTextField("Input search word.");
        searchField.setEditable(true);
        // クリックされたときに全選択させる。 
        searchField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                searchField.selectAll();
            }

            public void focusLost(FocusEvent e) {}
        });
        final JButton searchButton = new JButton(Lang.getMes("Search"));
        searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The event carries the pile state twice (once negated), the combo index, the raw
                // text and the Shift bit, which is nonzero only when Shift was held.
                String text = searchField.getText();
            
                // 空文字の時や、スペースだけの文字列は無視する。 
                // (Enterキーイベントにも反応するため)
                if (searchListener == null || text == null || text.equals("") ||
                    text.matches("^ *$"))
                    return;
                
                // シフトキーの押下状態を渡す。 
                searchListener.searchPerformed(new SearchEvent(ImageViewer.this,
                                               !pileButton.isSelected(),
                                               pileButton.isSelected(),
                                               searchTargetCombo.getSelectedIndex(),
                                               text, e.getModifiers() & ActionEvent.SHIFT_MASK));
            }
        });
        // リターンキー一回で検索可能にするアダプタ 
        searchField.addKeyListener(new KeyAdapter() {
            @Override
			public void keyTyped(KeyEvent e) {
                // doClick runs the search button's listener, so Enter goes through the same
                // empty-text filtering.
                if (e.getKeyChar() == '\n')
                    searchButton.doClick();
            }
        });
        
        // パイル・ボタン 
        pileButton = new JToggleButton("x");
        pileButton.setToolTipText(Lang.getMes("Narrow the search.  Only ticked nodes become the search target."));
        // マージンを明示的に狭める。 
        pileButton.setMargin(new Insets(0, 8, 0, 8));
        
        
        // The nesting puts the toggle, field and combo in one row, the search button to their
        // right, and the hit counter at the far right.
        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BorderLayout());
        fieldPanel.add(pileButton, BorderLayout.WEST);
        fieldPanel.add(searchField, BorderLayout.CENTER);
        fieldPanel.add(searchTargetCombo, BorderLayout.EAST);
        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BorderLayout());
        searchPanel.add(fieldPanel, BorderLayout.CENTER);
        searchPanel.add(searchButton, BorderLayout.EAST);
        
        statusBar.setLayout(new BorderLayout());
        statusBar.add(searchPanel, BorderLayout.CENTER);
        statusBar.add(hitNumField, BorderLayout.EAST);
        
        return statusBar;
    }
}
