/*
 * Paints a run of ArraysTree rows onto a Graphics. It first draws the connector segments it is
 * given, then draws one row for each node index: an expand handle for branches, a check box, the
 * node icon with its overlays, and a text label. The icon arrays are supplied through the
 * constructor or the setters, and their widths fix where each part of a row sits. Rows are
 * indented by depth below the tree's root and stacked ArraysTree.HEIGHT apart, starting at the
 * given y.
 */
package general;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;

public class ArraysTreeRenderer extends JComponent {

  /**
   * Labels are shortened until they are narrower than this. It must stay above 0, because an empty
   * label measures 0, and that is what stops the shortening at the latest.
   */
  public static int labelMaxWidth = 100;

  public static Color selectBackground = new Color(160, 160, 255);
  public static Color importantMinColor = Color.BLACK;
  public static Color importantHighColor = Color.RED;
  public static Color importantMidColor = new Color(0, 128, 0);
  public static Color importantLowColor = Color.BLUE;

  public static final int HANDLE_OPEN = 0;
  public static final int HANDLE_CLOSE = 1;

  public static final int CHECK_ON = 0;
  public static final int CHECK_OFF = 1;

  public static final int BRANCH_INFO = 0;
  public static final int BRANCH_HIDE = 1;

  public static final int LEAF_INFO = 0;

  private BufferedImage[] handleIcons;
  private BufferedImage[] checkIcons;
  private BufferedImage[] nodeIcons;
  private BufferedImage[] branchApIcons;
  private BufferedImage[] leafApIcons;

  private int index;
  private int found;

  public ArraysTreeRenderer(){
    handleIcons = null;
    checkIcons = null;
    nodeIcons = null;
    branchApIcons = null;
    leafApIcons = null;
  }

  public ArraysTreeRenderer(BufferedImage[] handleIcons, BufferedImage[] checkIcons, BufferedImage[] nodeIcons,
      BufferedImage[] branchApIcons, BufferedImage[] leafApIcons){
    this.handleIcons = handleIcons;
    this.checkIcons = checkIcons;
    this.nodeIcons = nodeIcons;
    this.branchApIcons = branchApIcons;
    this.leafApIcons = leafApIcons;
  }

  public void setHandleIcon(BufferedImage[] handleIcons){
    this.handleIcons = handleIcons;
  }

  public void setCheckIcon(BufferedImage[] checkIcons){
    this.checkIcons = checkIcons;
  }

  public void setNodeIcons(BufferedImage[] nodeIcons){
    this.nodeIcons = nodeIcons;
  }

  public void setBranchApIcons(BufferedImage[] branchApIcons){
    this.branchApIcons = branchApIcons;
  }

  public void setLeafApIcons(BufferedImage[] leafApIcons){
    this.leafApIcons = leafApIcons;
  }

  /**
   * Each width is element 0's width plus 2 pixels of spacing. The matching array must therefore be
   * set and non-empty before layout or paint, and the no-argument constructor leaves every array
   * null.
   */
  public int getHandleImageWidth(){
    return handleIcons[0].getWidth()+2;
  }

  public int getCheckImageWidth(){
    return checkIcons[0].getWidth()+2;
  }

  public int getIconImageWidth(){
    return nodeIcons[0].getWidth()+2;
  }

  public int getNodeImageWidth(){
    return getHandleImageWidth() + getCheckImageWidth() + getIconImageWidth();
  }

  /**
   * Draws the rows in the order of indices. line holds segment endpoints in pairs and is emptied
   * as they are drawn, so it needs an even size. nameLabel chooses each node's display name over
   * its alias.
   */
  public void paint( Graphics g, ArraysTree tree, int[] indices, int x, int y ,Vector<Point> line, boolean nameLabel ){

    int hw = getHandleImageWidth();
    int cw = getCheckImageWidth();
    int iw = getIconImageWidth();

    ArraysNode[] nodes = tree.getAllNodes();
    int rootNode = tree.getRootIndex();
    int selectNode = tree.getSelectedIndex();

    FontMetrics fm = getFontMetrics(g.getFont());

    g.setColor(selectBackground);

    //ライン描画
    Point p0;
    Point p1;
    while(line.size()>0){
      p0 = line.remove(0);
      p1 = line.remove(0);
      g.drawLine((int)p0.getX(), (int)p0.getY(), (int)p1.getX(), (int)p1.getY());
    }

    //アイコン、テキストの描画
    int lv = 0;
    int lv0 = tree.getPhysicalLevel(rootNode);
    for(int i=0;i<indices.length; i++){

      boolean isLeaf;
      int lx = 0;

      lv = tree.getPhysicalLevel(indices[i]);
      // The indent grows by ArraysTree.WIDTH per level below the root. A node one level under the
      // root gets lx 0, and a node two levels under gets one WIDTH.
      lx = (lv-lv0-1)*ArraysTree.WIDTH;

      //葉ノードの線
      isLeaf = nodes[indices[i]].isLeaf();
      if(isLeaf){
        // The color is reset here because the previous row finished its text in red.
        g.setColor(selectBackground);
        g.drawLine(x+lx+5,y+9,x+lx+16,y+9);
      }
      //ハンドルの描画
      if(!isLeaf){
        if(nodes[indices[i]].isExpand()){
          g.drawImage(handleIcons[HANDLE_OPEN], x+lx, y, this);
        }else{
          g.drawImage(handleIcons[HANDLE_CLOSE], x+lx, y, this);
        }
      }
      //チェックボタンの描画
      if(nodes[indices[i]].isChecked()){
        g.drawImage(checkIcons[CHECK_ON], x+hw+lx, y, this);
      }else{
        g.drawImage(checkIcons[CHECK_OFF], x+hw+lx, y, this);
      }
      //アイコンの描画
      g.drawImage(nodeIcons[nodes[indices[i]].getImageNumber()], x+hw+cw+lx, y, this);
      //アイコンオーバーアイコンの描画
      if(!isLeaf){
        // Both overlays are drawn at the node icon's position, so when both apply the info overlay
        // ends up on top.
        if(nodes[indices[i]].isHide()){
          g.drawImage(branchApIcons[BRANCH_HIDE], x+hw+cw+lx, y, this);
        }
        if(nodes[indices[i]].doHaveInfo()){
          g.drawImage(branchApIcons[BRANCH_INFO], x+hw+cw+lx, y, this);
        }
      }
      //テキストの描画
      String label = nodes[indices[i]].getNameLabel(nameLabel);
      String countlabel = nodes[indices[i]].getCountLabel();
      String id = nodes[indices[i]].getID();
      boolean over=false;
      // Trailing characters are dropped until the label fits, and "..." is then appended. The
      // count label, ID and hit count are added afterwards, so they are never cut.
      while(labelMaxWidth<=fm.stringWidth(label)){
        label = label.substring(0,label.length()-1);
        over=true;
      }
      if(over){
        label += "...";
      }
      label += " " + countlabel;
      int num = nodes[indices[i]].getHitCount();
      String numstr = "";
      // A non-empty ID is shown only when the tree allows it: after the text for a leaf, and
      // before the text for a branch.
      if(!id.equals("") && tree.isIDdisplay()){
        if(nodes[indices[i]].isLeaf()){
          label += " ["+id+"]";
        }else{
          label = "["+id+"] "+label;
        }
      }
      if(num > 0){
        numstr = " ("+num+")";
      }
      //選択ノードの描画
      if(indices[i] == selectNode){
        int bw = fm.stringWidth(label + numstr);
        g.setColor(selectBackground);
        g.fillRect(x + hw + cw +iw +lx, y+1, bw+2, ArraysTree.HEIGHT-3);
      }
      //テキストの色設定
      int imp = nodes[indices[i]].getImportant();
      // A value of 1, which setChecked(true) gives to an unchecked node, falls through to the low
      // color. MAX_IMPORTANT picks the high color.
      if(imp == ArraysNode.MIN_IMPORTANT){
        g.setColor(importantMinColor);
      }else if(imp == ArraysNode.MAX_IMPORTANT){
        g.setColor(importantHighColor);
      }else if(imp == 2){
        g.setColor(importantMidColor);
      }else{
        g.setColor(importantLowColor);
      }
      //テキスト描画
      g.drawString(label, x+hw+cw+iw+lx, y+13);
      g.setColor(Color.RED);
      // The hit count starts where the finished label's measured width ends.
      g.drawString(numstr, x+hw+cw+iw+lx+fm.stringWidth(label), y+13);

      y += ArraysTree.HEIGHT;
    }
  }

}
