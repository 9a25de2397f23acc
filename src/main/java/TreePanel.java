/*
 * Wraps a scrollable ArraysTree, loaded from a tree-data string, above a row of buttons whose
 * positions in buttonPanel equal the BUTTON_ constants, so every index-based method finds a button
 * by its position. Each search method clears the tree's hit count and runs one or two tree
 * searches. When anything is hit, it applies the show-all toggle below the root and scrolls to the
 * first hit unless the fix toggle is on, then returns the hit total. The checked-node and path
 * queries read the tree's flat node array, where a node's descendants are taken to follow it at
 * deeper levels and each node stores its parent's index.
 */
import general.ArraysNode;
import general.ArraysTree;
import general.ArraysTreeRenderer;
import general.ArraysTreeSelectionListener;
import general.Lang;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class TreePanel extends JPanel {
    // ボタンコンポーネントをインデックスで取得するのに使います。 
    public static final int BUTTON_SHOWALL = 0,
                            BUTTON_SHOWFIX = 1,
                            BUTTON_SWITCH = 2,
                            BUTTON_RESET = 3,
                            BUTTON_LANG = 4,
                            BUTTON_HELP = 5;
    
    private final int IMAGE_DIF = 4;
    
    private ArraysTree tree;
    private ArraysTreeRenderer renderer;
    private JScrollPane scroll;
    private JPanel buttonPanel;
    
    
    /**
     * images needs at least six entries, one per BUTTON_ constant; the buttons are inserted at
     * positions 0 to 5 in order, which keeps position and constant equal, and only the switch
     * toggle starts selected.
     */
    public TreePanel(ImageIcon[] images, String treeData, ArraysTreeRenderer renderer,
                     String helpMessage, boolean idDisplay, boolean alias) {
        this.renderer = renderer;
        
        tree = new ArraysTree(this.renderer, idDisplay, alias);
        tree.readMoCARformat(treeData);
        
        scroll = new JScrollPane(tree);
        
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        addButton(new JToggleButton(images[BUTTON_SHOWALL]), BUTTON_SHOWALL, Lang.getMes("When this option is on, always show all nodes."));
        addButton(new JToggleButton(images[BUTTON_SHOWFIX]), BUTTON_SHOWFIX, Lang.getMes("When this option is on, don't scroll to a hit node."));
        addButton(new JToggleButton(images[BUTTON_SWITCH], true), BUTTON_SWITCH, Lang.getMes("When this option is on, search related nodes in the other tree."));
        addButton(new JButton(images[BUTTON_RESET]), BUTTON_RESET, Lang.getMes("Return to the initial state."));
        addButton(new JButton(images[BUTTON_LANG]), BUTTON_LANG, Lang.getMes("Change to Japanese/English."));
        addButton(new JButton(images[BUTTON_HELP]), BUTTON_HELP, Lang.getMes("Show help."));
        
        // Listeners are attached by position, so these calls must follow the six addButton calls.
        addActionListener(BUTTON_RESET, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TreePanel.this.tree.reset();
                // ツリーがリセットされるだけではスクロールはされないので初期位置に移動させる。 
                scroll.getHorizontalScrollBar().setValue(0);
                scroll.getVerticalScrollBar().setValue(0);
            }
        });
        addActionListener(BUTTON_LANG, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Flips the tree between alias and normal labels; repaint redraws the shown labels
                // in the new mode.
                TreePanel.this.tree.useAlias(!TreePanel.this.tree.isAlias());
                TreePanel.this.tree.repaint();
            }
        });
        addActionListener(BUTTON_HELP, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // helpMessage is captured from the constructor parameter and shown unchanged each
                // time.
                JOptionPane.showMessageDialog(TreePanel.this, helpMessage, Lang.getMes("Help"), JOptionPane.PLAIN_MESSAGE);
            }
        });
        
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }


    /**
     * 名前を検索し該当するノードにチェックを入れます。ヒットしたノードは展開されリーフのみ表示されます。
     * @param word 検索をかける文字列
     * @param addOrRemove　チェックを付けるなら<code>true</code>、外すなら<code>false</code>
     * @param exactMatch 完全一致時のみ反応させるなら<code>true</code>、部分一致でよければ<code>false</code>
     * @return ヒットしたノードの数
     */
    public int searchString(String[] word, boolean addOrRemove, boolean exactMatch) {
        // Only word[0] is used for an exact match, while a partial search takes the whole array;
        // hits holds node indices, and hits[0] is the one scrolled to.
        tree.clearHitCount();
        int[] hits;
        if (exactMatch) hits = tree.searchStringExactMatch(word[0], addOrRemove);
        else hits = tree.searchString(word, addOrRemove);
        
        if (hits.length > 0) {
            // 全表示オプションに従ってルート以下の表示を設定する。 
            tree.setHide(tree.getRootIndex(), !getToggleSelected(BUTTON_SHOWALL));
            // ただしスクロールするかどうかはオプション指定に従う。 
            if (!getToggleSelected(BUTTON_SHOWFIX))
                tree.moveScrollForIndex(hits[0], true);
        }
        return hits.length;
    }

    /**
     * 番号を検索し該当するノードにチェックを入れます。ヒットしたノードは展開されリーフのみ表示されます。
     * @param nodeID 検索をかける文字列
     * @param addOrRemove　チェックを付けるなら<code>true</code>、外すなら<code>false</code>
     * @return ヒットしたノードの数
     */
    public int searchID(String[] nodeID, boolean addOrRemove) {
        tree.clearHitCount();
        int[] hits;
        // ID hits are marked with ArraysNode.MAX_IMPORTANT.
        hits = tree.searchNodes(nodeID, addOrRemove, ArraysNode.MAX_IMPORTANT);
        
        if (hits.length > 0) {
            // 全表示オプションに従ってルート以下の表示を設定する。 
            tree.setHide(tree.getRootIndex(), !getToggleSelected(BUTTON_SHOWALL));
            // ただしスクロールするかどうかはオプション指定に従う。 
            if (!getToggleSelected(BUTTON_SHOWFIX))
                tree.moveScrollForIndex(hits[0], true);
        }
        return hits.length;
    }
    /**
     * ClassIDの配列からノードを検索します。
     * @return ヒットしたノードの数
     */
    public int searchByClassID(String[] ids, boolean checkOn) {
        tree.clearHitCount();
        // Same flow as searchID, but nodes are matched by class ID, and checkOn is passed where
        // the others pass addOrRemove.
        int[] hits = tree.searchNodeByClassID(ids, checkOn, ArraysNode.MAX_IMPORTANT);
        
        if (hits.length > 0) {
            // 全表示オプションに従ってルート以下の表示を設定する。 
            tree.setHide(tree.getRootIndex(), !getToggleSelected(BUTTON_SHOWALL));
            // ただしスクロールするかどうかはオプション指定に従う。 
            if (!getToggleSelected(BUTTON_SHOWFIX))
                tree.moveScrollForIndex(hits[0], true);
        }
        return hits.length;
    }
    /**
     * 番号を検索し該当するノードにチェックを入れます。ヒットしたノードは展開されリーフのみ表示されます。<br>
     * 空文字列より前の番号と後の番号は別々の条件で検索されます。
     * @param nodeID 検索をかける文字列
     * @param addOrRemove　チェックを付けるなら<code>true</code>、外すなら<code>false</code>
     * @return ヒットしたノードの数
     */
    public int searchIDex(String[] nodeID, boolean addOrRemove) {
        tree.clearHitCount();
        // nodeIDはplycmleutAなどの種番号と、aやaC25のような化合物番号のセットになっているので分離させる。
        Vector tmp = new Vector();
        // 種番号を分離させる。
        int i;
        // The scan stops at the first empty string. For example, {"plycmleutA", "", "a",
        // "plycmleutA"} gives species {"plycmleutA"} and leaves i at 1, the separator, which the
        // compound pass then drops by its length check. With no empty string, every ID is a
        // species ID.
        for (i = 0; i < nodeID.length && !nodeID[i].equals(""); i++)
            if (nodeID[i].length() > 0) tmp.add(nodeID[i]);
        String[] speciesID = new String[tmp.size()];
        int counter = 0;
        // Draining tmp into the array keeps the input order and leaves tmp empty for the compound
        // pass.
        while (tmp.size() > 0) {
            speciesID[counter] = (String)tmp.remove(0);
            counter++;
        }
        // 化合物番号を分離させる。
        for (; i < nodeID.length; i++) if (nodeID[i].length() > 0) tmp.add(nodeID[i]);
        // Any compound ID equal to a species ID is dropped, so one ID is never searched with both
        // importances; in the example above, compounds end up as {"a"}.
        for (int j = 0; j < speciesID.length; j++) {
            for (int k = 0; k < tmp.size(); k++) {
                if (((String)tmp.get(k)).equals(speciesID[j])) {
                    tmp.remove(k);
                    // 消した場合は要素が詰められるのでインデックスを戻す。
                    k--;
                }
            }
        }
        // tmp now holds the non-empty IDs after the separator, minus any that are also species
        // IDs, in input order.
        String[] compoundID = new String[tmp.size()];
        counter = 0;
        while (tmp.size() > 0) {
            compoundID[counter] = (String)tmp.remove(0);
            counter++;
        }
        // Empty defaults keep the length sums valid when one group is absent and its search is
        // skipped.
        int[] foundNodeC = new int[0];
        int[] foundNodeP = new int[0];
        if (speciesID.length > 0) {
            // Species hits get the highest importance (red) and compound hits 1 (blue, or green
            // when only ticked nodes are searched), as ArraysTree.searchNodes marks them.
            foundNodeP = tree.searchNodes(speciesID, addOrRemove, ArraysNode.MAX_IMPORTANT);
        }
        if (compoundID.length > 0) {
            foundNodeC = tree.searchNodes(compoundID, addOrRemove, 1);
        }
        if (foundNodeP.length + foundNodeC.length> 0) {
            // 全表示オプションに従ってルート以下の表示を設定する。 
            tree.setHide(tree.getRootIndex(), !getToggleSelected(BUTTON_SHOWALL));
            // ただしスクロールするかどうかはオプション指定に従う。 
            if (!getToggleSelected(BUTTON_SHOWFIX)) {
                // A species hit is preferred as the scroll target; a compound hit is used only
                // when no species matched.
                int move = 0;
                if (foundNodeP.length > 0)
                    move = foundNodeP[0];
                else
                    move = foundNodeC[0];
                tree.moveScrollForIndex(move, true);
            }
        }
        return foundNodeC.length + foundNodeP.length;
    }

    /**
     * 木をクリアします。
     */
    public void clear() {
        tree.clear();
    }
    
    /**
     * 木を取得します。
     */
    public ArraysTree getTree() {
        return tree;
    }
    
    /**
     * ボタンをセットします。
     * @param button JToggleButtonなどのAbstractButton
     * @param toolTips ツールチップス
     */
    public void addButton(AbstractButton button, String toolTips) {
        // Appending at the current component count puts the button last, so its index for the
        // lookup methods equals that count.
        addButton(button, buttonPanel.getComponentCount(), toolTips);
    }
    /**
     * ボタンを、特定のインデックスにセットします。
     * @param button JToggleButtonなどのAbstractButton
     * @param index ボタンを置く位置を決定するインデックス
     * @param toolTips ツールチップス
     */
    public void addButton(AbstractButton button, int index, String toolTips) {
        // Container.add with an index inserts and shifts later buttons right, so inserting before
        // an existing button makes the BUTTON_ constants point at different buttons.
        buttonPanel.add(button, index);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setToolTipText(toolTips);
    }
    
    /**
     * セットされたボタンのActionListenerをセットします。
     * @param buttonIndex セットしたいボタンを決定するインデックス
     * @param listener ボタンに登録するActionListener
     */
    public void addActionListener(int buttonIndex, ActionListener listener) {
        // buttonIndex is a position in buttonPanel, as the BUTTON_ constants are; the component
        // there must be an AbstractButton for the cast.
        AbstractButton button =
            (AbstractButton)buttonPanel.getComponent(buttonIndex);
        if (button == null) return;
        button.addActionListener(listener);
    }
    
    /**
     * セットされたボタンの有効・無効を設定します。
     * @param buttonIndex 設定したいボタンを決定するインデックス
     * @param bool 有効にするなら<code>true</code>
     */
    public void setEnabled(int buttonIndex, boolean bool) {
        // This overload acts on one button by position and leaves the panel's own enabled state
        // alone.
        AbstractButton button =
            (AbstractButton)buttonPanel.getComponent(buttonIndex);
        if (button == null) return;
        button.setEnabled(bool);
    }
    
    /**
     * セットされたトグル・ボタンの選択状態を取得します。
     * @param buttonIndex 取得したいボタンを決定するインデックス
     * @return 選択されていれば<code>true</code>、トグル・ボタンでなければ<code>false</code>
     */
    public boolean getToggleSelected(int buttonIndex) {
        Component button =
            buttonPanel.getComponent(buttonIndex);
        // Plain JButtons such as RESET, LANG and HELP are not toggles, so they give false here.
        if (button != null && button instanceof JToggleButton) {
            return ((JToggleButton)button).isSelected();
        }
        return false;
    }
    
    
    /**
     * ノードのインデックスを指定し、子孫のノードから、チェックのついたノードのArraysNodeオブジェクトを取得します。<br>
     * 指定したノード自体は取得対象になりません。
     * @param index　インデックス
     * @param leafOnly リーフだけを取得するなら<code>true</code>そうでなければ<code>false</code>
     * @return 得られたArraysNodeの配列。ノードでなければnull。ノードはルートからのインデックスの順に並ぶソートがされています。
     */
    public ArraysNode[] getAllCheckNodeObject(int index, boolean leafOnly) {
        ArraysNode[] nodes = tree.getAllNodes();
        // ルートないし何らかノードであるならばそこから先のインデックスのノードは取得対象になる。 
        if (index < 0 || nodes.length <= index) return null;
        // Scanning stops at the first later node whose level is not deeper than this one. For
        // example, levels [0, 1, 2, 2, 1] with index 1 examine nodes 2 and 3 and stop at node 4;
        // checked ones among them are kept, and with leafOnly only checked leaves.
        int descendantLevel = nodes[index].getLevel();
        
        // 目印indexからdescendantLevelよりも深位の階層をトレースしていく。
        Vector checkedDescendant = new Vector();
        for (int i = index + 1; i < nodes.length; i++) {
            if (nodes[i].getLevel() <= descendantLevel) {
                break;
            }
            if (nodes[i].isChecked()
                && (!leafOnly || nodes[i].isLeaf())
            ) checkedDescendant.add(new Integer(i));
        }
        // The array follows node index order and is empty, not null, when nothing matches.
        ArraysNode[] result = new ArraysNode[checkedDescendant.size()];
        int count = 0;
        while (checkedDescendant.size() > 0) {
            result[count] = nodes[((Integer)checkedDescendant.remove(0)).intValue()];
            count++;
        }
        return result;
    }
    
    /**
     * ノードのインデックスを指定し、そのノードの親を再帰的に遡った流れを取得します。<br>
     * そのノード自体のラベルも含まれます。
     * @param index　インデックス
     * @return ルートから順にラベルを", "で区切り"[]"で囲んだ文字列。ノードでなければnull。
     */
    public String getToRootPath(int index) {
        ArraysNode[] nodes = tree.getAllNodes();
        // ノードを指し示さないインデックスならnullを返す。 
        if (index < 0 || nodes.length <= index) return null;
        // 自分自身を戻り値である文字列の先頭に置く。
        String retVal = nodes[index].getLabel(tree.isAlias());
        // Parents are followed until getNodeParent gives -1, each label being put in front; for
        // example, node C under B under root A gives "[A, B, C]", with labels in the tree's
        // current alias mode.
        int parent = nodes[index].getNodeParent();
        while (parent != -1) {
            retVal = nodes[parent].getLabel(tree.isAlias()) + ", " + retVal;
            parent = nodes[parent].getNodeParent();
        }
        
        return "[" + retVal + "]";
    }
    
    
    // リスナーの登録
    /**
     * ArraysTreeの持つクリックツリーへのリスナーを設定します。
     */
    public void addArraysTreeSelectionListener(ArraysTreeSelectionListener listener) {
        // The listener is registered on the inner tree, not on this panel.
        tree.addArraysTreeSelectionListener(listener);
    }
}
