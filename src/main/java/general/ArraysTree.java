/*
 * Shows a tree, read from tab-separated bracket text, as a scrollable Swing component and keeps
 * every node in one array in pre-order, so a node's subtree is the run of following entries with a
 * greater level. readMoCARformat must run before any other method touches nodes, which stays null
 * until then. It builds a temporary DefaultMutableTreeNode tree, lifts out nodes labelled with
 * IGNORE_STRING and flattens the rest into nodes; later work uses array indexes and each node's
 * parent and child indexes. Which rows show comes from one walk from rootIndex over expanded
 * nodes, skipping unchecked branches under hidden parents; painting, hit testing, keys and
 * scrolling derive rows and x offsets from that walk with HEIGHT and WIDTH. Searches check and
 * rank nodes, raise hit counts up the ancestor chain and open paths, while mouse, key and
 * popup-menu handlers change selection, expansion, checks, hiding and the root.
 */
package general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Implements Scrollable so that, inside a viewport, scroll steps follow whole rows and indents.
 */
public class ArraysTree extends JComponent implements Scrollable{
  /**
   * A node whose label begins with this text is dropped when the tree is read, and its children
   * take its place under its parent.
   */
  public static final String IGNORE_STRING = "N/A";
  /**
   * Pixel height of one row. Every conversion between a y position and a visible row divides or
   * multiplies by it, e.g. y = 45 falls in row 2.
   */
  public static int HEIGHT = 20;
  /**
   * Pixels of indent per tree level, used for the x offsets of handles, check boxes, labels and
   * connector lines, and as the horizontal scroll unit.
   */
  public static int WIDTH = 17;
  /**
   * Write cursor for treeToArray: the next free slot in nodes, reset to 0 before each flatten.
   */
  private int index;
  /**
   * Array index of the node drawn at row 0; visible rows, x offsets and subtree searches are
   * measured from it.
   */
  private int rootIndex;
  /**
   * Array index of the selected node, or -1 for none.
   */
  private int selectedIndex;
  /**
   * Row counter shared by the recursive visible-node walk; searchVisibleNode resets it before each
   * walk.
   */
  private int searchIndex;
  /**
   * Passed as the flag to getLabel when estimating widths and to the renderer when painting.
   */
  private boolean alias;
  /**
   * Node index the tooltip was last placed for, so getToolTipLocation only moves the tooltip when
   * the pointer reaches a different node.
   */
  private int tooltipPrevIndex;
  private boolean idDisplay;
  /**
   * All nodes in pre-order, filled by readMoCARformat.
   */
  private ArraysNode[] nodes;
  /**
   * Search texts that found at least one node; searchString adds each at most once,
   * searchStringExactMatch once per matching node.
   */
  private Vector<String> hitWords;
  /**
   * Selection listeners, called in the order they were added.
   */
  private Vector<ArraysTreeSelectionListener> atsListener;
  /**
   * Null until the first paint copies the Graphics font; until then setPreferredSize estimates
   * widths from character counts.
   */
  private Font font = null;
  /**
   * Set from font in setPreferredSize and used to measure label widths in hit testing and layout.
   */
  private FontMetrics metrics;

  private ArraysTreeRenderer render;

  private JPopupMenu popup;
  private JMenuItem menuOpenPage;
  private JMenuItem menuChangeRoot;
  private JMenuItem menuResetRoot;
  private JMenuItem menuHideUncheckNode;
  private JMenuItem menuHideUncheckNodeR;
  private JMenuItem menuShowUncheckNode;
  private JMenuItem menuShowUncheckNodeR;
  private JMenuItem menuCollapse;
  private JMenuItem menuCheckOn;
  private JMenuItem menuCheckOff;
  private JMenuItem menuCheckOffBlueOnly;
  private JMenuItem menuCheckToRoot;
  public ArraysTree() {
    this(new ArraysTreeRenderer(), false, true);
  }
  /**
   * rootIndex starts at 0, the top of the flattened tree, and nothing is selected. The menu is
   * built before the listeners because the right-click handler enables its items.
   */
  public ArraysTree(ArraysTreeRenderer render, boolean idDisplay, boolean alias) {
    this.render = render;
    rootIndex = 0;
    selectedIndex = -1;

    this.idDisplay = idDisplay;
    this.alias = alias;
    this.tooltipPrevIndex = -1;

    atsListener = new Vector<ArraysTreeSelectionListener>();
    hitWords = new Vector<String>();

    prepareMenu();

    addMouseListener( new MouseAdapter() {
      // Pressing any button over a row toggles expansion when x falls on the handle, or selects
      // the node when x falls on its label. The handle sits one WIDTH left of the node's depth
      // below the root, so a direct child of the root has its handle at x = 0.
      public void mousePressed( MouseEvent e ){
        Vector hit = new Vector();
        int row = e.getY() / HEIGHT;
        searchVisibleNode( rootIndex, row, 1, hit );

        if( hit.size() == 0 ){
          return;
        }
        else{
          int index = (Integer)hit.remove( 0 );
          // For a node two levels below the root, startX is (2 - 1) * 17 = 17.
          int startX = ( getPhysicalLevel( index ) - getPhysicalLevel( rootIndex ) - 1 ) * WIDTH;
          if( startX <= e.getX() &&
              e.getX() <= startX + render.getHandleImageWidth() && !nodes[ index ].isLeaf() ){
            if( nodes[ index ].isExpand() ){
              collapse( index );
            }
            else{
              expand( index, true );
            }
          }
          else{
            startX += render.getHandleImageWidth() + render.getCheckImageWidth();
            // The label's hit area runs from after the handle and check box to the end of the text
            // plus the icon width. Only a change of selection notifies listeners, as a mouse event.
            if(  startX <= e.getX() && e.getX() <= startX + metrics.stringWidth( nodes[ index ].toString() ) + render.getIconImageWidth() ){
              if( selectedIndex != index ){
                notifyArraysTreeSelectionListeners( new ArraysTreeSelectionEvent( ArraysTree.this,
                                                                                  ArraysTreeSelectionEvent.FLAG_MOUSE,
                                                                                  index ) );
              }
              selectedIndex = index;
            }
          }
        }
        // Repaints and takes focus on every press that hits a row, so arrow keys work right after
        // a click.
        repaint();
        requestFocus();
      }
      // A right click opens the popup, a double click toggles expansion, and any other click
      // toggles the check box when x falls on it.
      public void mouseClicked( MouseEvent e ){
        if( SwingUtilities.isRightMouseButton( e ) ){
          // The popup opens only over a label. Menu actions work on selectedIndex, which
          // mousePressed has already set for the same pointer position because both use the same
          // label range.
          int index = getIndexForLocation( e.getX(), e.getY() );
          if( index == -1 ){ return; }
          // Root change is offered for any non-leaf except node 0; hide items are offered only
          // while the node is not hidden and show items only while it is, and never for leaves.
          menuChangeRoot.setEnabled( !( index == 0 || nodes[ index ].isLeaf() ) );
          menuHideUncheckNode.setEnabled( !( nodes[ index ].isHide() || nodes[ index ].isLeaf() ) );
          menuHideUncheckNodeR.setEnabled( !( nodes[ index ].isHide() || nodes[ index ].isLeaf() ) );
          menuShowUncheckNode.setEnabled( ( nodes[ index ].isHide() && !nodes[ index ].isLeaf() ) );
          menuShowUncheckNodeR.setEnabled( ( nodes[ index ].isHide() && !nodes[ index ].isLeaf() ) );
          popup.show( ArraysTree.this, e.getX(), e.getY() );
        }
        else if( e.getClickCount() == 2 ){
          int index = getIndexForLocation( e.getX(), e.getY() );
          if( index == -1 ){ return; }
  
          if( nodes[ index ].isLeaf() ){ return; }
          if( nodes[ index ].isExpand() ){
            collapse( index );
          }
          else{
            expand( index, true );
          }
        }
        else{
          Vector hit = new Vector();
          int row = e.getY() / HEIGHT;
          searchVisibleNode( rootIndex, row, 1, hit );
  
          if( hit.size() == 0 ){
            return;
          }
          else{
            int index = (Integer)hit.remove( 0 );
            // The check box starts right after the handle and is as wide as the renderer's check
            // image.
            int checkX = ( getPhysicalLevel( index ) - getPhysicalLevel( rootIndex ) - 1 ) * WIDTH + render.getHandleImageWidth();
            if( checkX <= e.getX() &&
                e.getX() <= checkX + render.getCheckImageWidth() ){
              nodes[ index ].setChecked( !nodes[ index ].isChecked() );
              repaint();
            }
          }
        }
      }
    });
    addMouseMotionListener( new MouseMotionAdapter() {
      // Builds an HTML tooltip listing the node's names one per line. The tooltip is registered
      // only while the pointer is on a label and is unregistered elsewhere.
      public void mouseMoved( MouseEvent e ){
        int index = getIndexForLocation( e.getX(), e.getY() );

        String text = "";
        if( index < 0 ){
          setToolTipText( "" );
          ToolTipManager.sharedInstance().unregisterComponent( ArraysTree.this );
        }
        else{
          text = "<html>";
          // Nodes with extra names show the name label, the other label form when it differs, then
          // the extra names indented under 'ex.'; other nodes list their search words.
          if( nodes[ index ].hasExNames() ){
            text += nodes[ index ].getNameLabel( false ) + "<br>";
            if( !nodes[ index ].getNameLabel( false ).equals( nodes[ index ].getNameLabel( true ) ) ){
              text += nodes[ index ].getNameLabel( true ) + "<br>";
            }
            String[] exNames = nodes[ index ].getNames();
            if( exNames.length > 0 ){ text += "ex.<br>"; }
            for( int i = 0; i < exNames.length; i++ ){
              text += "&#160;&#160;" + exNames[ i ] + "<br>";
            }
          }
          else{
            String[] names = nodes[ index ].getSearchWords();
            for( int i = 0; i < names.length; i++ ){
              text += names[ i ] + "<br>";
            }
          }
  
          // Drops the trailing <br> added after the last entry.
          text = text.substring( 0, text.length() - 4 );
          text += "</html>";
          setToolTipText( text );
          ToolTipManager.sharedInstance().registerComponent( ArraysTree.this);
        }
      }
    });
    addKeyListener( new KeyAdapter() {
      public void keyPressed( KeyEvent e ){
        // Navigation keys move the selection; any other key leaves fire false, so the event is
        // neither reported nor consumed.
        boolean fire = true;
        switch( e.getKeyCode() ){
        case KeyEvent.VK_PAGE_UP:
          if( getParent() instanceof JViewport ){
            JViewport viewport = (JViewport)getParent();
            Rectangle rect = viewport.getViewRect();
            // Page keys move by the number of whole rows in view, e.g. a 205-pixel view moves 10
            // rows; setSelectedRow clamps at the ends.
            setSelectedRow( getSelectedRow() - (int)( rect.getHeight() / HEIGHT ) );
          }
          break;
        case KeyEvent.VK_PAGE_DOWN:
          if( getParent() instanceof JViewport ){
            JViewport viewport = (JViewport)getParent();
            Rectangle rect = viewport.getViewRect();
            setSelectedRow( getSelectedRow() + (int)( rect.getHeight() / HEIGHT ) );
          }
          break;
        case KeyEvent.VK_END:
          // nodes.length is at least the number of visible rows, so setSelectedRow clamps it to
          // the last visible row.
          setSelectedRow( nodes.length );
          break;
        case KeyEvent.VK_HOME:
          setSelectedRow( 0 );
          break;
        case KeyEvent.VK_LEFT:
          // On an open branch Left collapses it. On a closed node or a leaf it selects the parent,
          // which setSelectedIndex ignores when the parent is -1 or above the current root.
          if( selectedIndex != -1 ){
            boolean isExpand = nodes[ selectedIndex ].isExpand();
            boolean isLeaf = nodes[ selectedIndex ].isLeaf();
            int parent = nodes[ selectedIndex ].getNodeParent();
            if( !isExpand || isLeaf ){
              setSelectedIndex( parent );
            }
            else{
              collapse( selectedIndex );
            }
          }
          else{
            setSelectedRow( 0 );
          }
          break;
        case KeyEvent.VK_RIGHT:
          // Right opens a closed branch and otherwise steps down one row. With no selection, both
          // arrows select row 0.
          if( selectedIndex != -1 ){
            boolean isExpand = nodes[ selectedIndex ].isExpand();
            boolean isLeaf = nodes[ selectedIndex ].isLeaf();
            if( !isExpand && !isLeaf ){
              expand( selectedIndex, true );
            }
            else{
              setSelectedRow( getSelectedRow() + 1 );
            }
          }
          else{
            setSelectedRow( 0 );
          }
          break;
        case KeyEvent.VK_UP:
          setSelectedRow( getSelectedRow() - 1 );
          break;
        case KeyEvent.VK_DOWN:
          setSelectedRow( getSelectedRow() + 1 );
          break;
        default:
          fire = false;
        }
        // Every navigation key notifies listeners as a keyboard event, even if the selection
        // did not change.
        if( fire ){
          notifyArraysTreeSelectionListeners( 
            new ArraysTreeSelectionEvent( ArraysTree.this, ArraysTreeSelectionEvent.FLAG_KEYBOARD, selectedIndex ) );
          e.consume();
        }
      }
    });
  }
  /**
   * Returns the internal array itself, so changes to its nodes show in the tree.
   */
  public ArraysNode[] getAllNodes(){
    return nodes;
  }
  /**
   * Returns index followed by its descendants, found as the run of following entries with a
   * greater level; null when index is out of range. A node with no deeper entry after it yields
   * just {index}.
   */
  public int[] getAllNodes( int index ){
    if( index < 0 || nodes.length <= index ){ return null; }

    int level = nodes[ index ].getLevel();
    Vector all = new Vector();
    all.add( new Integer( index ) );
    for( int i = index + 1; i < nodes.length; i++ ){
      if( nodes[ i ].getLevel() > level ){
        all.add( new Integer( i ) );
      }
      else{
        break;
      }
    }

    int[] allIndex = new int[ all.size() ];
    int i = 0;
    while( all.size() > 0 ){
      allIndex[ i++ ] = (Integer)all.remove( 0 );
    }

    return allIndex;
  }

  public int getRootIndex(){ return rootIndex; }

  /**
   * Gives the current root back image number 0, makes node 0 the root again and then clears all
   * marks.
   */
  public void reset(){
            nodes[ rootIndex ].setImageNumber( 0 );
            rootIndex = 0;
            clear();
  }
  /**
   * Resets the hit words and every node's hit count, importance, check and hide state, then
   * collapses every node after node 0, leaving node 0's expansion as it was.
   */
  public void clear(){
          hitWords.clear();

          for( int i = 0; i < nodes.length; i++ ){
            nodes[ i ].setHitCount( 0 );
            nodes[ i ].setImportant( ArraysNode.MIN_IMPORTANT );
            nodes[ i ].setChecked( false );
            nodes[ i ].setHide( false );
          }
          allCollapse( 1 );
          repaint();
  }
  /**
   * Resets hit counts only; checks, importance and hit words stay.
   */
  public void clearHitCount(){
      for( int i = 0; i < nodes.length; i++ ){
        nodes[ i ].setHitCount( 0 );
      }
  }
  /**
   * Climbs toward a common ancestor by always lifting the deeper-numbered of parent[0] and
   * parent[i]. This works because in pre-order a parent's index is always smaller than its
   * child's. It ends once every other entry equals parent[0] in a single full pass. With a
   * one-element array it returns that element unchanged.
   */
  public int getCommonParent( int[] child ){
    // Works on a copy, so child is left unchanged. Example: child {5, 8} where 8's parent is 6 and
    // both 6 and 5 have parent 2: the passes lift 8 to 6, then 6 to 2, then 5 to 2, and the next
    // pass counts one equal entry and returns 2.
    int[] parent = new int[ child.length ];
    int cnt = 0;
    for( int i = 0; i < child.length; i++ ){
      parent[ i ] = child[ i ];
    }

    // cnt reaches at most child.length - 1 per pass, because the loop starts at i = 1.
    while( cnt < child.length - 1 ){
      cnt = 0;
      for( int i = 1; i < child.length; i++ ){
        if( parent[ 0 ] < parent[ i ] ){
          parent[ i ] = nodes[ parent[ i ] ].getNodeParent();
        }
        else if( parent[ 0 ] > parent[ i ] ){
          parent[ 0 ] = nodes[ parent[ 0 ] ].getNodeParent();
        }
        else{
          cnt++;
        }
      }
    }

    return parent[ 0 ];
  }

  /**
   * Finds nodes in the current root's subtree whose ID equals one of words. Each match gets its
   * ancestors' hit counts raised, its path opened, the given importance and a check. With
   * onlyChecked, unchecked nodes are skipped, every checked node scanned is reset to importance 1,
   * and a requested importance of 1 becomes 2 so the matches differ from the reset nodes.
   */
  public int[] searchNodes( String[] words, boolean onlyChecked, int important ){

    int level = nodes[ rootIndex ].getLevel();
    Vector children = new Vector();
    // Runs from the root over the run of deeper entries, which in pre-order is the root's subtree.
    for( int i = rootIndex; i < nodes.length && ( nodes[ i ].getLevel() > level || i == rootIndex ); i++ ){
      if( onlyChecked ){
        if( !nodes[ i ].isChecked() ){ continue; }
        nodes[ i ].setImportant( 1 );
      }

      for( int j = 0; j < words.length; j++){
        // A node is added once for each word equal to its ID, so a repeated word counts it twice.
        if( nodes[ i ].getID().equals( words[ j ] ) ){
          children.add( new Integer( i ) );
        }
      }
    }
    if( onlyChecked && important == 1 ){
      important = 2;
    }

    int[] childrenInt = new int[ children.size() ];
    int cnt = 0;
    while( children.size() > 0 ){
      childrenInt[ cnt ] = (Integer)children.remove( 0 );
      increaseHitCount( childrenInt[ cnt ] );
      expandToRoot( childrenInt[ cnt ] );
      nodes[ childrenInt[ cnt ] ].setImportant( important );
      nodes[ childrenInt[ cnt ] ].setChecked( true );
      cnt++;
    }
    repaint();

    return childrenInt;
  }
  /**
   * Each classID is resolved by walking down from the root. At every level the first child, in
   * child order, whose ID is a prefix of the classID is taken, and the walk goes deeper while that
   * child has a children array and its ID is shorter than the classID. A walk that finds no such
   * child adds nothing. E.g. for 'AB12' under children 'A', then 'AB', then 'AB12', each with
   * children, the walk takes A and AB, then stops at AB12 because the lengths match.
   */
  public int[] searchNodeByClassID( String[] classIDs, boolean onlyChecked, int important ){

    String matchID = "";
    Vector children = new Vector();
    // classIDs is include class & name
    for( int i = 0; i < classIDs.length; i++ ){
      int child = -1;
      int currentNode = rootIndex;
      int[] childIndex = nodes[ currentNode ].getChildren();
      while( true ){
        boolean isNoChild = true;
        for( int j = 0; j < childIndex.length; j++ ){
          child = childIndex[ j ];
          // With onlyChecked, unchecked children are passed over, and each checked child looked at
          // is reset to importance 1 before its ID is compared.
          if( onlyChecked ){
            if( !nodes[ child ].isChecked() ){ continue; }
            nodes[ child ].setImportant( 1 );
          }
          matchID = nodes[ child ].getID();
          // A child's id must begin the classID; a longer id does not match.
          if( !classIDs[ i ].startsWith( matchID ) ){ continue; }
 
          isNoChild = false;
          childIndex = nodes[ child ].getChildren();
          break;
        }
        if( isNoChild ){ child = -1; } // end of children
        else if( childIndex != null && matchID.length() != classIDs[ i ].length() ){
          // not name level
          continue;
        }

        break;
      }
      if(  child >= 0 ){
        children.add(  new Integer( child ) );
      }
    }

    int[] childInt = new int[ children.size() ];
    for( int i = 0; i < children.size(); i++ ){
      childInt[ i ] = (Integer)children.get( i );
    }
    if( onlyChecked && important == 1 ){
      important = 2;
    }
    for( int i = 0; i < childInt.length; i++ ){
      increaseHitCount( childInt[ i ] );
      nodes[ childInt[ i ] ].setImportant( important );
      nodes[ childInt[ i ] ].setChecked( true );
    }
    // Opens the path of every hit in one call that resizes once.
    expandToRoot( childInt );

    repaint();
    return childInt;
  }
  /**
   * Each text entry is split on spaces. A search word matches a node when every lower-cased piece
   * occurs somewhere in one of its search words. A whole-word equal match gets importance 99. Each
   * node is counted and listed once, tracked through hit. Marks are reset before the first entry
   * only, so the hits of every entry stay marked.
   */
  public int[] searchString( String[] text, boolean onlyChecked ){
    int level = nodes[ rootIndex ].getLevel();
    Vector children = new Vector();
    boolean[] hit = new boolean[ nodes.length ];
    for( int i = 0; i < hit.length; i++ ){ hit[ i ] = false; }

    for( int i = 0; i < nodes.length; i++ ){
      nodes[ i ].setHitCount( 0 );
    }

    for( int i = 0; i < text.length; i++ ){
      String word = text[ i ];
      String[] wordArray;
      // Lower-cased and split on single spaces, so 'Fatty Acid' needs both 'fatty' and 'acid'
      // inside one search word; the node's search words are compared as they are.
      word = word.toLowerCase();
      wordArray = word.split( " " );

      // Entries scan the current root's subtree only.
      for( int j = rootIndex; j < nodes.length && ( nodes[ j ].getLevel() > level || j == rootIndex ); j++ ){
        String[] nodeName;

        if( onlyChecked ){
          if( !nodes[ j ].isChecked() ){ continue; }
          if( i == 0 ){ nodes[ j ].setImportant( 1 ); }
        }
        else if( i == 0 ){
          nodes[ j ].setChecked( false );
          nodes[ j ].setImportant( ArraysNode.MIN_IMPORTANT );
        }

        nodeName = nodes[ j ].getSearchWords();
        for( int k = 0; k < nodeName.length; k++ ){
          int cntIn = 0;
          for( int o = 0; o < wordArray.length; o++ ){
            int pos = nodeName[ k ].indexOf( wordArray[ o ] );
            if( pos >= 0 ){ cntIn++; }
          }
          if( cntIn == wordArray.length ){
              if( !hit[ j ] ){
                hit[ j ] = true;
                children.add( new Integer( j ) );
                increaseHitCount( j );
                if( !hitWords.contains( text[ i ] ) ){
                  hitWords.add( text[ i ] );
                }
              }

              // Opens the path down to the node's parent so the hit gets a visible row; the root's
              // parent is -1, which expandToRoot ignores.
              expandToRoot( nodes[ j ].getNodeParent() );
            // An equal search word ranks the node at MAX_IMPORTANT and stops checking its other
            // search words. Otherwise importance becomes 2 under onlyChecked or 1 without it, and
            // the node is checked.
            if( nodeName[ k ].equals( word ) ){
              nodes[ j ].setImportant( ArraysNode.MAX_IMPORTANT );
              break;
            }
            if( onlyChecked ){
              nodes[ j ].setImportant( 2 );
            }
            else{
              nodes[ j ].setImportant( 1 );
            }
            nodes[ j ].setChecked( true );
          }
        }
      }
    }

    int[] childrenInt = new int[ children.size() ];
    int cnt = 0;
    while( children.size() > 0 ){
      childrenInt[ cnt++ ] = (Integer)children.remove( 0 );
    }
    repaint();

    return childrenInt;
  }
  /**
   * Compares the normalised text with each node's search words using equals, within the current
   * root's subtree. Without onlyChecked every scanned node is first unchecked and set to
   * MIN_IMPORTANT; a match gets MAX_IMPORTANT, a check, raised hit counts and an open path.
   */
  public int[] searchStringExactMatch( String text, boolean onlyChecked ){
    int level = nodes[ rootIndex ].getLevel();
    Vector children = new Vector();

    for( int i = 0; i < nodes.length; i++ ){
      nodes[ i ].setHitCount( 0 );
    }

    // Normalises the text: one trailing lower-case 's' is removed, '- ' becomes '-', each pair of
    // spaces becomes one, then the text is lower-cased. E.g. 'Fatty  Acids' becomes 'fatty acid'.
    String word = text;
    if( word.endsWith( "s" ) ){
      word = word.substring( 0, word.length() - 1 );
    }
    word = word.replaceAll( "\\- ", "-" );
    word = word.replaceAll( "  ", " " ); 
    word = word.toLowerCase();

    for( int i = rootIndex; i < nodes.length && ( nodes[ i ].getLevel() > level || i == rootIndex ); i++ ){
      String[] nodeName;

      if( onlyChecked ){
        if( !nodes[ i ].isChecked() ){ continue; }
        nodes[ i ].setImportant( 1 );
      }
      else{
        nodes[ i ].setChecked( false );
        nodes[ i ].setImportant( ArraysNode.MIN_IMPORTANT );
      }

      nodeName = nodes[ i ].getSearchWords();
      for( int j = 0; j < nodeName.length; j++ ){
        if( nodeName[ j ].equals( word ) ){
          children.add( new Integer( i ) );
          increaseHitCount( i );
          // Records the original text, not the normalised one, once per matching node.
          hitWords.add( text );
          expandToRoot( nodes[ i ].getNodeParent() );
          nodes[ i ].setImportant( ArraysNode.MAX_IMPORTANT );
          nodes[ i ].setChecked( true );
          break;
        }
      }
    }

    int[] childrenInt = new int[ children.size() ];
    int cntIn = 0;
    while( children.size() > 0 ){
      childrenInt[ cntIn++ ] = (Integer)children.remove( 0 );
    }
    repaint();

    return childrenInt;
  }
  public void useAlias( boolean alias ){ this.alias = alias; }
  public boolean isAlias(){ return alias; }
  /**
   * Replaces the hit-word list with words, in order.
   */
  public void setHitWords( String[] words ){
    hitWords.clear();
    for( int i = 0; i < words.length; i++ ){
      hitWords.add( words[ i ] );
    }
  }
  /**
   * Returns a copy of the hit words, or an empty array when there are none.
   */
  public String[] getHitWords(){
    if( hitWords == null || hitWords.size() == 0 ){
      return new String[ 0 ];
    }
    String[] hit = new String[ hitWords.size() ];
    for( int i = 0; i < hit.length; i++ ){
      hit[ i ] = hitWords.get( i );
    }
    return hit;
  }
  /**
   * Raises the hit count of index and of each ancestor up to the top node. A leaf is skipped and
   * counting starts at its parent, so only branch nodes collect counts.
   */
  public void increaseHitCount( int index ){
    index = ( nodes[ index ].isLeaf() ? nodes[ index ].getNodeParent() : index );

    while( index != -1 ){
      nodes[ index ].increaseHitCount();
      index = nodes[ index ].getNodeParent();
    }
  }
  /**
   * Maps a point to the node whose label area holds it: the row comes from y, and x must lie
   * between the label start, after the handle and check images, and the end of the text plus the
   * icon width. Returns -1 on the handle, the check box, past the label or below the last row.
   */
  public int getIndexForLocation( int x, int y ){
    Vector hit = new Vector();
    int row = y / HEIGHT;
    searchVisibleNode( rootIndex, row, 1, hit );

    if( hit.size() <= 0 ){ return -1; }

    int index = (Integer)hit.remove( 0 );
    int startX = ( getPhysicalLevel( index ) - getPhysicalLevel( rootIndex ) - 1 ) * WIDTH
                  + render.getHandleImageWidth() + render.getCheckImageWidth();
    int endX = startX + metrics.stringWidth( nodes[ index ].toString() ) + render.getIconImageWidth();

    if( startX <= x && x <= endX ){
      return index;
    }
    return -1;
  }
  public int getSelectedIndex(){ return selectedIndex; }
  /**
   * Position of the selection among all visible rows, or -1 when nothing is selected or the
   * selected node is not shown.
   */
  public int getSelectedRow(){
    int[] visible = getVisibleArrays( -1 );

    for( int i = 0; i < visible.length; i++ ){
      if( visible[ i ] == selectedIndex ){ 
        return i;
      }
    }
    return -1;
  }
  /**
   * Ignores indexes above the current root's level, and nodes under a hidden parent unless they or
   * a descendant are checked.
   */
  public void setSelectedIndex( int index ){
    if( index < 0 || nodes.length <= index ){ return; }
    if( nodes[ index ].getLevel() < nodes[ rootIndex ].getLevel() ){ return; }
    if( index != rootIndex && nodes[ nodes[ index ].getNodeParent() ].isHide() ){
      if( !( nodes[ index ].isChecked() || doHaveCheckNode( index ) ) ){ return; }
    }

    selectedIndex = index;

    // Scrolls only as far as needed to bring the row into view.
    moveScrollForIndex( selectedIndex, false );
    repaint();
  }
  /**
   * Clamps row to the visible rows, e.g. with 5 rows, 9 becomes 4 and -3 becomes 0. The root is
   * always the first visible row, so the list is never empty. Listeners are not notified here; the
   * key handler does that.
   */
  public void setSelectedRow( int row ){
    int[] visible = getVisibleArrays( -1 );

    if( row < 0 ){ row = 0; }
    if( visible.length <= row ){ row = visible.length - 1; }
    selectedIndex = visible[ row ];

    moveScrollForIndex( selectedIndex, false );
    repaint();
  }
  public void clearSelection(){
    selectedIndex = -1;
    repaint();
  }
  /**
   * getVisibleArrays(row + 1) stops after row + 1 nodes, the last of which is the node at row.
   */
  public void moveScrollForRow( int row, boolean isRoundX ){
      moveScroll( getVisibleArrays( row + 1 )[ row ], row, isRoundX );
  }
  /**
   * getRow gives -1 for a node that is not shown; moveScroll then clamps the resulting negative y
   * to 0.
   */
  public void moveScrollForIndex( int index, boolean isRoundX ){
    moveScroll( index, getRow( index ), isRoundX );
  }
  /**
   * Without isRoundX, a row already fully in view leaves the view alone; a row below the view
   * becomes its last row, e.g. row 12 (y 240) in a 200-pixel view at y 0 gives y = 240 - 200 + 20
   * = 60; a row above becomes the first. x keeps the current position while the node's indent lies
   * inside the view. With isRoundX the view jumps to the node's own x and y.
   */
  private void moveScroll( int index, int row, boolean isRoundX ){
    if( !( getParent() instanceof JViewport ) ){ return; }

    int x = ( getPhysicalLevel( index ) - getPhysicalLevel( rootIndex ) ) * WIDTH;
    int y = row * HEIGHT;
    JViewport viewport = (JViewport)getParent();
    Rectangle rect = viewport.getViewRect();
    if( !isRoundX ){
      if( rect.getY() + rect.getHeight() - HEIGHT >= y && y >= rect.getY() ){
        return;
      }
      if( rect.getY() + rect.getHeight() - HEIGHT < y ){
        y = y - (int)rect.getHeight() + HEIGHT;
      }

      if( rect.getX() + rect.getWidth() - render.getHandleImageWidth() >= x && x >= rect.getX() ){
        x = (int)rect.getX();
      }
    }
    // Keeps the view position from going past the component's top-left corner.
    if( x < 0 ){ x = 0; } 
    if( y < 0 ){ y = 0; } 
    viewport.setViewPosition( new Point( x, y ) );
  }
  /**
   * After an expand, scrolls so the node and its newly shown descendants fit when they can. cnt
   * counts the visible rows right after the node that are deeper than it.
   */
  private void moveExpandScroll( int index ){
    if( index < 0 || nodes.length <= index ){ return; }
    if( !( getParent() instanceof JViewport ) ){ return; }

    int[] visible = getVisibleArrays( -1 );
    int row = -1;
    for( int i = 0; i < visible.length; i++ ){
      if( visible[ i ] == index ){
        row = i;
        break;
      }
    }
    if( row == -1 ){ return; }

    int x = ( getPhysicalLevel( index ) - getPhysicalLevel( rootIndex ) ) * WIDTH;
    int y = row * HEIGHT;
    JViewport viewport = (JViewport)getParent();
    Rectangle rect = viewport.getViewRect();

    int cnt = 0;
    int level = nodes[ index ].getLevel();
    for( int i = row + 1; i < visible.length; i++ ){
      if( nodes[ visible[ i ] ].getLevel() > level ){
        cnt++;
      }
      else{ break; }
    }
    // If they fit and the last one would fall below the view, the view moves so it ends right
    // after them: a node at y 160 with 3 descendants in a 200-pixel view at y 0 gives y = 160 -
    // (200 - 80) = 40. Otherwise y stays where it is; if they do not fit at all, the node becomes
    // the top row.
    if( cnt < rect.getHeight() / HEIGHT ){
      if( rect.getY() + rect.getHeight() - HEIGHT < y + cnt * HEIGHT ){
        y -= (int)rect.getHeight() - ( cnt + 1 ) * HEIGHT;
      }
      else{
        y = (int)rect.getY();
      }
    }

    if( rect.getX() + rect.getWidth() - render.getHandleImageWidth() >= x && x >= rect.getX() ){
      x = (int)rect.getX();
    }

    viewport.setViewPosition( new Point( x, y ) );
  }
  public void addArraysTreeSelectionListener( ArraysTreeSelectionListener listener ){
    atsListener.add( listener );
  }
  /**
   * Removes by position in the listener list, not by listener.
   */
  public void removeArraysTreeSelectionListener( int index ){
    atsListener.remove( index );
  }
  public void clearArraysTreeSelectionListeners(){
    atsListener.clear();
  }
  private void notifyArraysTreeSelectionListeners( ArraysTreeSelectionEvent evt ){
    for( int i = 0; i < atsListener.size(); i++ ){
      atsListener.get( i ).valueChanged( evt );
    }
  }
  /**
   * Parses tab-separated tokens where '[' opens the children of the last node read and ']' closes
   * them; every other token is one node. Children collected between a pair of brackets are
   * inserted at position 0 one by one, so they end up in reverse of their read order. The first
   * node read becomes the root. The result replaces nodes and resets the array cursor, so earlier
   * indexes no longer apply.
   */
  public void readMoCARformat( String s ){
    StringTokenizer st = new StringTokenizer( s, "\t" );
    String token = null;
    String pretoken = null;
    Vector current = new Vector();
    Stack parents = new Stack();
    Stack siblingLists = new Stack();
    MutableTreeNode rootNode = null;
    boolean haveInfo = false;
    int imageNumber = -1;
    int level = 0;

    while( st.hasMoreTokens() ){
      pretoken = token;
      token = st.nextToken();

      if( token.equals( "[" ) ){
        level++;
        // Two brackets in a row leave no node to own the new children, so an empty-labelled node
        // at the new level is added as their parent.
        if( pretoken.equals( "[" ) || pretoken.equals( "]" ) ){
          current.add( new DefaultMutableTreeNode( new ArraysNode( 0, "", false, level ) ) );
        }
        // Saves the parent and the sibling list it lives in so the matching ']' can attach the
        // children and resume the outer list.
        parents.push( current.lastElement() );
        siblingLists.push( current );
        current = new Vector();
        continue;
      }
      else if( token.equals( "]" ) ){
        level--;
        MutableTreeNode parent = (MutableTreeNode)parents.pop();
        for( int i = 0; i < current.size(); i++ ){
          parent.insert( (MutableTreeNode)current.get( i ), 0 );
        }
        current = (Vector)siblingLists.pop();
        continue;
      }

      // A leading 'i' flags a node that has information and is stripped before the remaining token
      // is parsed.
      haveInfo = token.charAt( 0 ) == 'i';
      if( haveInfo ){ token = token.substring( 1 ); }
      imageNumber = -1;

      // An optional leading icon number in square brackets is taken off first. Tokens without one
      // keep -1.
      if( token.matches( "^\\[[0-9]*\\].*$" ) ){
        int pos = token.indexOf( "]" );
        imageNumber = Integer.parseInt( token.substring( 1, pos ) );
        token = token.substring( pos + 1 );
      }

      // After trimming spaces, the token is expected to start with the bracketed node ID. Its label
      // is whatever follows the closing bracket.
      token = token.replaceFirst( "^ *", "" ).replaceFirst( " *$", "" );
      // E.g. 'i[3] [ABC]Label' gives info true, image 3, id 'ABC' and label 'Label'.
      int pos = token.indexOf( "]" );
      String id = token.substring( 1, pos );
      token = token.substring( pos + 1 );

      current.add( new DefaultMutableTreeNode( new ArraysNode( 0, token, id, imageNumber, haveInfo, level ) ) );

      if( rootNode == null ){ rootNode = (MutableTreeNode)current.get( 0 ); }
    }

    ArrayList regroup = new ArrayList();
    regroup.add( rootNode );
    Enumeration nowChildren = null;

    // Walks level by level, growing regroup as it goes. When a child whose label starts with
    // IGNORE_STRING is removed, its children go to the front of the same parent and the parent is
    // queued again so they get visited. They keep their deeper levels, so in front of their new
    // siblings no sibling's level run takes them in.
    for( int i = 0; regroup.size() > i; i++ ){
      DefaultMutableTreeNode nowParent = (DefaultMutableTreeNode)regroup.get( i );

      nowChildren = nowParent.children();

      while( nowChildren.hasMoreElements() ){
        DefaultMutableTreeNode nowChild = (DefaultMutableTreeNode)nowChildren.nextElement();
        ArraysNode nowData = (ArraysNode)nowChild.getUserObject();

        if( nowData.getLabel( false ).indexOf( IGNORE_STRING ) == 0 ){
          nowParent.remove( nowChild );
          Enumeration insideChildren = nowChild.children();

          MutableTreeNode[] children = new MutableTreeNode[ nowChild.getChildCount() ];
          int cnt = 0;
          while( insideChildren.hasMoreElements() ){
            children[ cnt++ ] = (MutableTreeNode)insideChildren.nextElement();
          }

          for( int j = 0; j < children.length; j++ ){
            nowChild.remove( children[ j ] );
            nowParent.insert( children[ j ], j );
          }
          regroup.add( nowParent );
        }
        else{
          regroup.add( nowChild );
        }
      }
    }

    // The node count comes from the finished tree, so the array is sized exactly before
    // treeToArray fills it in pre-order; the root is then opened without scrolling.
    Enumeration breadthFirst = ( (DefaultMutableTreeNode)rootNode ).breadthFirstEnumeration();
    int size = 0;
    while( breadthFirst.hasMoreElements() ){
      breadthFirst.nextElement();
      size++;
    }

    index = 0;
    nodes = new ArraysNode[ size ];
    treeToArray( -1, (DefaultMutableTreeNode)rootNode );
    expand( rootIndex, false );
  }
  /**
   * Lets the component take keyboard focus, which the key listener needs.
   */
  public boolean isFocusable(){
          return true;
  }
  /**
   * Opens each valid index and all of its ancestors by calling the nodes directly, then sizes the
   * component once; out-of-range indexes are skipped.
   */
  public void expandToRoot( int[] indices ){
    for( int i = 0; i < indices.length; i++ ){
      if( indices[ i ] < 0 || nodes.length <= indices[ i ] ){ continue; }

      int index = indices[ i ];
      while( index != -1 ){
        nodes[ index ].expand();
        index = nodes[ index ].getNodeParent();
      }
    }
    setPreferredSize();
  }
  /**
   * Opens index and every ancestor through expand, which skips nodes already open and resizes each
   * time; the view does not scroll.
   */
  public void expandToRoot( int index ){
    if( index < 0 || nodes.length <= index ){ return; }
    while( index != -1 ){
      expand( index, false );
      index = nodes[ index ].getNodeParent();
    }
  }
  /**
   * Opens a closed node and resizes; a node already open is left untouched. isRepaint only decides
   * whether the view scrolls to show the new rows; callers repaint themselves.
   */
  public void expand( int index, boolean isRepaint ){
    if( index < 0 || nodes.length <= index ){ return; }
    if( nodes[ index ].isExpand() ){ return; }
    nodes[ index ].expand();
    setPreferredSize();

    if( isRepaint ){
      moveExpandScroll( index );
    }
  }
  /**
   * Collapses every entry from index to the end of the array, not only index's subtree, then
   * resizes.
   */
  public void allCollapse( int index ){
    for( int i = index; i < nodes.length; i++ ){
      nodes[ i ].collapse();
    }
    setPreferredSize();
  }
  /**
   * The current root is never collapsed here.
   */
  public void collapse( int index ){
    if( index < 0 || nodes.length <= index ){ return; }
    if( index != rootIndex && nodes[ index ].isExpand() ){
      nodes[ index ].collapse();
      setPreferredSize();
    }
  }
  /**
   * Sizes the component to every visible row: height is rows * HEIGHT, e.g. 30 rows give 600, and
   * width is the widest visible label plus the renderer's node image width. Before a font is
   * known, width is estimated at 7 pixels per character of label plus ID, e.g. 15 characters give
   * 105. The viewport is refreshed so its scroll bars follow.
   */
  public void setPreferredSize(){
    Vector displayNodes = new Vector();
    // 99999 as the row limit collects every visible node.
    searchVisibleNode( rootIndex, 0, 99999, displayNodes );

    int width = 0;
    int nodeImageWidth = 0;

    if( font != null ){
      metrics = getFontMetrics( font );

      for( int i = 0; i < displayNodes.size(); i++ ){
        int nodeWidth = metrics.stringWidth( nodes[ (Integer)displayNodes.get( i ) ].toString() );
        if( width < nodeWidth ){ width = nodeWidth; }
      }
    }
    else{
      for( int i = 0; i < displayNodes.size(); i++ ){
        int index = (Integer)displayNodes.get( i );
        if( width < nodes[ index ].getLabel( alias ).length() + nodes[ index ].getID().length() ){
          width = nodes[ index ].getLabel( alias ).length() + nodes[ index ].getID().length();
        }
      }
      width *= 7;
    }
    width += render.getNodeImageWidth();

    setPreferredSize( new Dimension( width, displayNodes.size() * HEIGHT ) );
    if( getParent() instanceof JViewport ){
      ((JViewport)getParent()).updateUI();
    }
  }

  /**
   * Fills the background, then hands the renderer only the rows inside the view, together with
   * connector line segments for the expanded branches.
   */
  public void paintComponent( Graphics g ){
    super.paintComponent( g );
    g.setColor( Color.white );
    g.fillRect( 0, 0, getWidth(), getHeight() );

    // The first paint takes the Graphics font so that metrics exist and measured widths replace
    // the character-count estimate.
    if( font == null ){
      font = g.getFont();
      setPreferredSize();
      if( getParent() instanceof JViewport ){
        ((JViewport)getParent()).updateUI();
      }
    }

    Rectangle visibleRect = null;
    if( getParent() instanceof JViewport ){
      JViewport viewport = (JViewport)getParent();
      visibleRect = viewport.getViewRect();
    }
    else{
      visibleRect = new Rectangle( 0, 0, 
                                   (int)getParent().getPreferredSize().getWidth(),
                                   (int)getParent().getPreferredSize().getHeight() );
    }

    // Rows are counted from the top of the view, and one extra row is fetched so a partly shown
    // last row is drawn. E.g. view y 50 and height 200 give start row 2 and 11 rows.
    int startRow = (int)visibleRect.getY() / HEIGHT;
    int height = (int)Math.ceil( visibleRect.getHeight() / HEIGHT );

    int x = 0;
    int y = startRow * HEIGHT;
    Vector visibleNodes = new Vector();
    searchVisibleNode( rootIndex, startRow, height + 1, visibleNodes );

    int[] visibleNodeArray = new int[ visibleNodes.size() ];
    int cnt = 0;
    while( visibleNodes.size() > 0 ){
      visibleNodeArray[ cnt++ ] = (Integer)visibleNodes.remove( 0 );
    }

    Vector line = new Vector();
    visibleNodes.clear();
    visibleNodes.add( new Integer( rootIndex ) );

    Vector allRow = new Vector();
    searchVisibleNode( rootIndex, 0, 99999, allRow );
    // Visits expanded nodes from the root, breadth first. For each, it finds the last shown child
    // under the hide rule and the pixel rows of parent and child in the full row list, then adds a
    // vertical line between them at x offset + 5 and y + 8. Only expanded children of a parent
    // whose line was found are visited further.
    while( visibleNodes.size() > 0 ){
      int parentIndex = (Integer)visibleNodes.remove( 0 );
      int lastChild = -1;

      int[] children = nodes[ parentIndex ].getChildren();
      for( int i = children.length - 1; i >= 0; i-- ){
        if( !nodes[ parentIndex ].isHide() ||
             nodes[ children[ i ] ].isChecked() || doHaveCheckNode( children[ i ] ) ){
          lastChild = children[ i ];
          break;
        }
      }

      int parentRow = -1;
      int childRow = -1;
      for( int i = 0; i < allRow.size(); i++ ){
        int nodeIndex = (Integer)allRow.get( i );
        if( nodeIndex == parentIndex ){
          parentRow = i * HEIGHT;
        }
        else if( nodeIndex == lastChild ){
          childRow = i * HEIGHT;
        }
        if( parentRow != -1 && childRow != -1 ){ break; }
      }
      int offsetX = ( getPhysicalLevel( parentIndex ) - getPhysicalLevel( rootIndex ) ) * WIDTH;
      if( parentRow >= 0 && childRow >= 0 ){
        line.add( new Point( offsetX + 5, parentRow + 8 ) );
        line.add( new Point( offsetX + 5, childRow + 8 ) );

        for( int i = 0; i < children.length; i++ ){
          if( nodes[ children[ i ] ].isExpand() ){
            visibleNodes.add( new Integer( children[ i ] ) );
          }
        }
      }
    }

    // The renderer draws the collected nodes starting at y, the top of startRow, with the line
    // points taken in pairs.
    render.paint( g, this, visibleNodeArray, x, y, line, alias );
  }
  /**
   * Writes the pixel tops of parent's and lastChild's rows into height[0] and height[1]; the array
   * needs at least two slots.
   */
  public void getVisibleIntervalHeight( int parent, int lastChild, int[] height ){
    int parentRow = getRow( parent );
    int lastRow = getRow( lastChild );
    height[ 0 ] = parentRow * HEIGHT;
    height[ 1 ] = lastRow * HEIGHT;
  }
  /**
   * Collects up to addHeight visible nodes in display order, starting at visible row startRow,
   * into path. The shared counter is reset first because the walk is recursive.
   */
  public void searchVisibleNode( int index, int startRow, int addHeight, Vector<Integer> path ){
    searchIndex = 0;
    inSearchVisibleNode( index, startRow, addHeight, path );
  }
  private void inSearchVisibleNode( int index, int startRow, int addHeight, Vector<Integer> path ){
    // A node under a hidden parent, along with its whole subtree, is skipped unless it or a
    // descendant is checked; skipped nodes take no row.
    if( index != rootIndex && nodes[ nodes[ index ].getNodeParent() ].isHide() ){
      if( !doHaveCheckNode( index ) ){
        return;
      }
    }
    // Rows before startRow are counted but not collected; e.g. startRow 3 with addHeight 1 yields
    // only the node at row 3.
    if( searchIndex >= startRow ){
      path.add( new Integer( index ) );
      if( path.size() >= addHeight ){ return; }
    }
    searchIndex++;
    if( nodes[ index ].isExpand() ){
      int[] children = nodes[ index ].getChildren();
      for( int i = 0; i < children.length; i++ ){
        inSearchVisibleNode( children[ i ], startRow, addHeight, path );
        if( path.size() >= addHeight ){ return; }
      }
    }
  }
  /**
   * Counts parent links up to the top: node 0 gives 0 and a child of node 0 gives 1. Following the
   * links reflects a lifted node's new depth, which its stored level does not.
   */
  public int getPhysicalLevel( int index ){
    int level = 0;
    while( index != -1 ){
      level++;
      index = nodes[ index ].getNodeParent();
    }
    return level - 1;
  }
  /**
   * Display row of index counted from the root, or -1 when it is not shown. Children go to the
   * front of the work list in their own order, so nodes come off it in display order.
   */
  public int getRow( int index ){
      int row = 0;
      Vector visibleNodes = new Vector();
      visibleNodes.add( new Integer( rootIndex ) );
  
      while( visibleNodes.size() > 0 ){
        int visibleIndex = (Integer)visibleNodes.remove( 0 );
        if( index == visibleIndex ){ 
          return row;
        }
        row++;
        if( nodes[ visibleIndex ].isExpand() ){
          int[] children = nodes[ visibleIndex ].getChildren();
          int cnt = 0;
          for( int i = 0; i < children.length; i++ ){
            if( !nodes[ visibleIndex ].isHide() ||
                nodes[ children[ i ] ].isChecked() || doHaveCheckNode( children[ i ] ) ){
              visibleNodes.add( cnt, new Integer( children[ i ] ) );
              cnt++;
            }
          }
        }
      }
      return -1;
  }
  /**
   * Indexes of the shown nodes in display order, using the same walk and hide rule as getRow; rows
   * caps the count, and -1 means no cap. The root is always the first entry.
   */
  private int[] getVisibleArrays( int rows ){
    int cnt = 0;
    Vector visibleNodes = new Vector();

    Vector visibleRows = new Vector();
    visibleRows.add( new Integer( rootIndex ) );

    while( visibleRows.size() > 0 ){
      int index = (Integer)visibleRows.remove( 0 );
      visibleNodes.add( new Integer( index ) );
      if( rows != -1 && visibleNodes.size() >= rows ){ break; }

      if( nodes[ index ].isExpand() ){
        int[] children = nodes[ index ].getChildren();
        int cntIn = 0;
        for( int i = 0; i < children.length; i++ ){
          if( !nodes[ index ].isHide() ||
              nodes[ children[ i ] ].isChecked() || doHaveCheckNode( children[ i ] ) ){
            visibleRows.add( cntIn, new Integer( children[ i ] ) );
            cntIn++;
          }
        }
      }
    }

    int[] nodeArray = new int[ visibleNodes.size() ];
    cnt = 0;
    while( visibleNodes.size() > 0 ){
      nodeArray[ cnt++ ] = (Integer)visibleNodes.remove( 0 );
    }

    return nodeArray;
  }
  /**
   * Pixel box of a node's row, from its depth below the root, its row, and its label width plus
   * the node image width.
   */
  private Rectangle getVisibleRect( int index ){
    int x = ( getPhysicalLevel( index ) - getPhysicalLevel( rootIndex ) ) * WIDTH;
    int y = getRow( index ) * HEIGHT;
    int width = render.getNodeImageWidth() + metrics.stringWidth( nodes[ index ].toString() );
    int height = HEIGHT;

    return new Rectangle( x, y, width, height );
  }
  /**
   * True when index or any entry in its following deeper-level run is checked; the scan stops at
   * the first entry that is not deeper.
   */
  private boolean doHaveCheckNode( int index ){
    if( nodes[ index ].isChecked() ){ return true; }
    int level = nodes[ index ].getLevel();
    for( int i = index + 1; i < nodes.length; i++ ){
      if( nodes[ i ].getLevel() > level ){
        if( nodes[ i ].isChecked() ){ return true; }
      }
      else{
        break;
      }
    }

    return false;
  }
  /**
   * Copies the tree into nodes in pre-order, setting each node's parent index and registering it
   * with its parent in child order. curNum keeps this node's slot because the recursive calls
   * advance index.
   */
  private void treeToArray( int parent, DefaultMutableTreeNode node ){
    ArraysNode data = (ArraysNode)node.getUserObject();
    data.setParent( parent );
    nodes[ index ] = data;

    if( parent >= 0 ){
      nodes[ parent ].addChild( index );
    }
    int curNum = index;
    index++;

    Enumeration children = node.children();
    while( children.hasMoreElements() ){
      treeToArray( curNum, (DefaultMutableTreeNode)children.nextElement() );
    }
  }
  /**
   * Sets the check on index and its whole subtree run; -1 is ignored. Callers repaint.
   */
  public void setChecked( int index, boolean isChecked ){
    if( index == -1 ){ return; }

    int level = nodes[ index ].getLevel();
    nodes[ index ].setChecked( isChecked );

    for( int i = index + 1; i < nodes.length; i++ ){
      if( nodes[ i ].getLevel() > level ){
        nodes[ i ].setChecked( isChecked );
      }
      else{
        break;
      }
    }
  }
  /**
   * Unchecks only index and those subtree entries whose importance is 1; entries with any other
   * importance keep their check.
   */
  private void uncheckedBlueOnly( int index ){
    if( index == -1 ){ return; }

    int level = nodes[ index ].getLevel();
    if( nodes[ index ].getImportant() == 1 ){
      nodes[ index ].setChecked( false );
    }

    for( int i = index + 1; i < nodes.length; i++ ){
      if( nodes[ i ].getLevel() > level ){
        if( nodes[ i ].getImportant() == 1 ){
          nodes[ i ].setChecked( false );
        }
      }
      else{
        break;
      }
    }
  }
  /**
   * Sets hide on index and its subtree run, then resizes, because a hidden parent drops its
   * unchecked rows.
   */
  public void setHide( int index, boolean isHide ){
    if( index == -1 ){ return; }
    int level = nodes[ index ].getLevel();
    nodes[ index ].setHide( isHide );
    for( int i = index + 1; i < nodes.length; i++ ){
      if( nodes[ i ].getLevel() > level ){
        nodes[ i ].setHide( isHide );
      }
      else{
        break;
      }
    }
    setPreferredSize();
  }
  public boolean isIDdisplay(){
    return idDisplay;
  }
  /**
   * Builds the popup once, and each action works on selectedIndex. The open-page item gets no
   * action here; setActionListenerToOpen attaches one.
   */
  private void prepareMenu(){
    popup = new JPopupMenu();

    menuOpenPage = new JMenuItem( Lang.getMes( "Open page(O)" ) );
    menuCollapse = new JMenuItem( Lang.getMes( "Collapse child node(L)" ) );
    menuCheckOn = new JMenuItem( Lang.getMes( "All node check(C)" ) );
    menuCheckOff = new JMenuItem( Lang.getMes( "All node uncheck(U)" ) );
    menuCheckOffBlueOnly = new JMenuItem( Lang.getMes( "All node uncheck(No red)(B)" ) );
    menuCheckToRoot = new JMenuItem( Lang.getMes( "Check to root(T)" ) );
    menuChangeRoot = new JMenuItem( Lang.getMes( "Change root(A)" ) );
    menuResetRoot = new JMenuItem( Lang.getMes( "Reset root(R)" ) );
    menuHideUncheckNode = new JMenuItem( Lang.getMes( "Hide Uncheck node(H)" ) );
    menuHideUncheckNodeR = new JMenuItem( Lang.getMes( "Hide Uncheck node(recursive)(E)" ) );
    menuShowUncheckNode = new JMenuItem( Lang.getMes( "Show Uncheck node(S)" ) );
    menuShowUncheckNodeR = new JMenuItem( Lang.getMes( "Show Uncheck node(recursive)(V)" ) );

    menuOpenPage.setMnemonic( KeyEvent.VK_O );
    menuCollapse.setMnemonic( KeyEvent.VK_L );
    menuCheckOn.setMnemonic( KeyEvent.VK_C );
    menuCheckOff.setMnemonic( KeyEvent.VK_U );
    menuCheckOffBlueOnly.setMnemonic( KeyEvent.VK_B );
    menuCheckToRoot.setMnemonic( KeyEvent.VK_T );
    menuChangeRoot.setMnemonic( KeyEvent.VK_A );
    menuResetRoot.setMnemonic( KeyEvent.VK_R );
    menuHideUncheckNode.setMnemonic( KeyEvent.VK_H );
    menuHideUncheckNodeR.setMnemonic( KeyEvent.VK_E );
    menuShowUncheckNode.setMnemonic( KeyEvent.VK_S );
    menuShowUncheckNodeR.setMnemonic( KeyEvent.VK_V );

    menuOpenPage.setToolTipText( Lang.getMes( "Open page on Lipidbank" ) );
    menuCollapse.setToolTipText( Lang.getMes( "Collapse all child nodes." ) );
    menuCheckOn.setToolTipText( Lang.getMes( "Mark all child nodes." ) );
    menuCheckOff.setToolTipText( Lang.getMes( "Unmark all child nodes." ) );
    menuCheckOffBlueOnly.setToolTipText( Lang.getMes( "Clear all partially mached (blue) nodes below the current one." ) );
    menuCheckToRoot.setToolTipText( Lang.getMes( "Mark all parent nodes." ) );
    menuChangeRoot.setToolTipText( Lang.getMes( "Set this node as the root." ) );
    menuResetRoot.setToolTipText( Lang.getMes( "Reset root." ) );
    menuHideUncheckNode.setToolTipText( Lang.getMes( "Hide all unmarked child nodes." ) );
    menuHideUncheckNodeR.setToolTipText( Lang.getMes( "Hide all unmarked child nodes recursively." ) );
    menuShowUncheckNode.setToolTipText( Lang.getMes( "Show all unmarked child nodes." ) );
    menuShowUncheckNodeR.setToolTipText( Lang.getMes( "Show all unmarked child nodes recursively." ) );

    popup.add( menuOpenPage );
    popup.add( new JSeparator() );
    popup.add( menuCollapse );
    popup.add( menuCheckOn );
    popup.add( menuCheckOff );
    popup.add( menuCheckOffBlueOnly );
    popup.add( menuCheckToRoot );
    popup.add( new JSeparator() );
    popup.add( menuChangeRoot );
    popup.add( menuResetRoot );
    popup.add( new JSeparator() );
    popup.add( menuHideUncheckNode );
    popup.add( menuHideUncheckNodeR );
    popup.add( menuShowUncheckNode );
    popup.add( menuShowUncheckNodeR );

    // Collapses each direct child of the selection; the selection itself stays open.
    menuCollapse.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        if( selectedIndex == -1 ){ return; }
        int[] children = nodes[ selectedIndex ].getChildren();
        for( int i = 0; i < children.length; i++ ){
          collapse( children[ i ] );
        }

        repaint();
      }
    });
    menuCheckOn.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        setChecked( selectedIndex, true );

        repaint();
      }
    });
    menuCheckOff.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        setChecked( selectedIndex, false );

        repaint();
      }
    });
    menuCheckOffBlueOnly.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        uncheckedBlueOnly( selectedIndex );
        repaint();
      }
    });
    // Checks the selection and every ancestor up to the top, including nodes above the current
    // root.
    menuCheckToRoot.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        if( selectedIndex == -1 ){ return; }
        int index = selectedIndex;

        do{
          nodes[ index ].setChecked( true );
          index = nodes[ index ].getNodeParent();
        } while( index != -1 );

        repaint();
      }
    });
    menuChangeRoot.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        if( selectedIndex == -1 ){ return; }
        // Changing the root leaves hide and check state as they were. Reset sets the root back to
        // 0 without collapsing anything. Both size the view for the new root.
        rootIndex = selectedIndex;
        nodes[ rootIndex ].setImageNumber( 1 );
        expand( rootIndex, false );
        setPreferredSize();

        repaint();
      }
    });
    menuResetRoot.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        nodes[ rootIndex ].setImageNumber( 0 );
        rootIndex = 0;
        setPreferredSize();

        repaint();
      }
    });
    // Hides the selection only: its unchecked children without checked descendants drop out of
    // view, while the hide flags of deeper nodes stay as they were.
    menuHideUncheckNode.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        if( selectedIndex == -1 ){ return; }
        nodes[ selectedIndex ].setHide( true );
        setPreferredSize();

        repaint();
      }
    });
    // The recursive form sets hide on the whole subtree through setHide, which also resizes.
    menuHideUncheckNodeR.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        if( selectedIndex == -1 ){ return; }
        setHide( selectedIndex, true );

        repaint();
      }
    });
    menuShowUncheckNode.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        if( selectedIndex == -1 ){ return; }
        nodes[ selectedIndex ].setHide( false );
        setPreferredSize();

        repaint();
      }
    });
    menuShowUncheckNodeR.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
        if( selectedIndex == -1 ){ return; }
        setHide( selectedIndex, false );

        repaint();
      }
    });
  }
  /**
   * Adds listener to the open-page item; more than one may be added.
   */
  public void setActionListenerToOpen( ActionListener listener ){
    menuOpenPage.addActionListener( listener );
  }
  /**
   * Whole rows that fit the viewport height, e.g. 210 pixels give 10; 0 outside a viewport.
   */
  public int getVisibleRowCount(){
    if( getParent() instanceof JViewport ){
      JViewport viewport = (JViewport)getParent();
      return (int)Math.ceil( viewport.getHeight() / HEIGHT );
    }
    return 0;
  }

  /* implements Scrollable */
  public Dimension getPreferredScrollableViewportSize(){
    // Asks for the preferred width and as many rows as the viewport now shows.
    int width = getPreferredSize().width;
    int rows = getVisibleRowCount();
    int height = rows * HEIGHT;

    Dimension size = new Dimension( width, height );

    return size;
  }
  /**
   * A block scroll moves one full view height or width.
   */
  public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction ){
    return orientation == SwingConstants.VERTICAL ?
      visibleRect.height : visibleRect.width;
  }
  /**
   * A unit scroll moves one row vertically or one indent horizontally.
   */
  public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction ){
    return orientation == SwingConstants.VERTICAL ? HEIGHT : WIDTH;
  }
  /**
   * Stretches to the viewport only while the viewport is taller than the preferred height;
   * otherwise the viewport scrolls.
   */
  public boolean getScrollableTracksViewportHeight(){
    if( getParent() instanceof JViewport ){
      return ( (JViewport)getParent() ).getHeight() > ( getPreferredSize() ).height;
    }
    return false;
  }
  public boolean getScrollableTracksViewportWidth(){
    if( getParent() instanceof JViewport ){
      return ( (JViewport)getParent() ).getWidth() > ( getPreferredSize() ).width;
    }
    return false;
  }
  /**
   * Returns null, leaving Swing's default placement, while the pointer stays on the node the
   * tooltip was last placed for. Moving to another node, or off every label (-1), places the
   * tooltip at the pointer.
   */
  public Point getToolTipLocation( MouseEvent e ){
    int index = getIndexForLocation( e.getX(), e.getY() );
    if( tooltipPrevIndex == index ){
      return null;
    }
    tooltipPrevIndex = index;
    return new Point( e.getX(), e.getY() );
  }
}
