/*
 * Builds a panel with a gradient title bar on its north side (VERTICAL) or west side (HORIZONTAL)
 * and a content panel in the center. Components added with the single-argument add go into the
 * content panel. Clicking the marker end of the bar toggles setCollapse, which removes or re-adds
 * the content panel and then notifies each PanelExpansionListener. The inner BarPanel paints the
 * bar from the shared title, direction and collapse state.
 */
package general;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class CollapsiblePanel extends JPanel {

  // 定数の設定
  public static int HORIZONTAL = 0;
  public static int VERTICAL   = 1;
  public static int BAR_SIZE   = 20;
  public static int MARGIN     = 5;
  public static boolean isAntialias = true;

  // 色の設定
  public static Color START_COLOR = new Color(64, 64, 255);
  public static Color END_COLOR = new Color(192, 192, 255);
  public static Color FONT_COLOR = Color.BLACK;

  //ヘルプボタンイメージ
  private static final int HELP_NORMAL = 0;
  private static final int HELP_OVER = 1;
  private static final int HELP_DOWN = 2;

  // パネルの設定
  private String titleString;
  private int direction;
  private boolean isCollapse;
  private JPanel mainPanel = null;
  private BarPanel barPanel;
  private String toolTip;
  private ImageIcon helpImage;

  //リスナー
  private Vector<PanelExpansionListener> panelExListeners;

  public CollapsiblePanel(int dir, ImageIcon helpImage) {
    this(dir, "", false, helpImage);
  }

  public CollapsiblePanel(int dir, String title, ImageIcon helpImage) {
    this(dir, title, false, helpImage);
  }

  public CollapsiblePanel(int dir, String title, boolean isClp, ImageIcon helpImage) {
    super();

    this.titleString = title;
    this.direction = dir;
    this.isCollapse = isClp;
    this.helpImage = helpImage;

    //リスナ
    clearPanelExpansionListeners();

    setLayout(new BorderLayout());

    // メインパネルの作成
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    // The two-argument add is not overridden, so the content panel and the bar are placed in this
    // panel itself.
    add(mainPanel, BorderLayout.CENTER);

    // バーパネルの作成
    barPanel = new BarPanel();
    if (dir == HORIZONTAL) {
      this.add(barPanel, BorderLayout.WEST);
      barPanel.setPreferredSize(new Dimension(BAR_SIZE, 0));
    } else {
      this.add(barPanel, BorderLayout.NORTH);
      barPanel.setPreferredSize(new Dimension(0, BAR_SIZE));
    }

    barPanel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // By operator grouping this reads (VERTICAL and near the right end) or (HORIZONTAL and
        // near the top). With MARGIN 5 and BAR_SIZE 20, a vertical bar 200 pixels wide toggles for
        // x above 170, and a horizontal bar toggles for y below 30.
        if ((direction == VERTICAL)
            && ((e.getX() > barPanel.getWidth() - MARGIN * 2 - BAR_SIZE))
            || (direction == HORIZONTAL && e.getY() < MARGIN * 2
                + BAR_SIZE))
          setCollapse(!isCollapse);
      }
    });
  }

  /**
   * Duplicate listeners are ignored.
   */
  public void addPanelExpansionListener(PanelExpansionListener l){
    if(panelExListeners == null){
      return;
    }
    if(panelExListeners.contains(l)){
      return;
    }
    panelExListeners.add(l);
  }
  public void removePanelExpansionListener(PanelExpansionListener l){
    if(panelExListeners == null){
      return;
    }
    panelExListeners.remove(l);
  }
  public void clearPanelExpansionListeners(){
    panelExListeners = new Vector<PanelExpansionListener>();
  }

  /**
   * Listeners are notified on every call, even when the state does not change.
   */
  public void setCollapse(boolean isCollapse) {
    this.isCollapse = isCollapse;
    if(isCollapse){
      this.remove(mainPanel);
      for(int i=0; i<panelExListeners.size(); i++){
        panelExListeners.get(i).panelCollapsed();
      }
    }else{
      this.add(mainPanel, BorderLayout.CENTER);
      for(int i=0; i<panelExListeners.size(); i++){
        panelExListeners.get(i).panelExpanded();
      }
    }
    this.updateUI();
  }

  public boolean isCollapsed() {
    return isCollapse;
  }

  public void setToolTip(String t){
    toolTip = t;
  }

  public void setMainPanelLayout(LayoutManager layout) {
    if (mainPanel == null)
      return;
    mainPanel.setLayout(layout);
  }

  //----------------------------------------------------------------------//
  // メインパネルに配置         //
  //----------------------------------------------------------------------//

  @Override
  public Component add(Component component) {
    mainPanel.add(component);
    return component;
  }

  //----------------------------------------------------------------------//
  // 属性の取得/設定            //
  //----------------------------------------------------------------------//

  /**
   * タイトルを取得します。
   * @return タイトル
   */
  public String getTitle() {
    return titleString;
  }

  /**
   * タイトルを設定します。
   * @param title タイトル
   */
  public void setTitle(String title) {
    this.titleString = title;
    repaint();
  }

  //----------------------------------------------------------------------//
  // バーを描画するパネル         //
  //----------------------------------------------------------------------//
  class BarPanel extends JPanel {
    /**内部属性*/
    private JButton helpButton;
    public BarPanel(){}
    public void adjustHelpButton(){
    }
    @SuppressWarnings("deprecation")
    @Override
    public void paintComponent(Graphics g) {

      // 作業用情報の作成
      super.paintComponent(g);
      Rectangle rect = this.getBounds();
      // Works on a copy of the Graphics so that the translate and rotate below do not leak; the
      // copy is disposed at the end.
      Graphics2D g2 = (Graphics2D)g.create();
      int x = (int) rect.getWidth();
      int y = (int) rect.getHeight();
      int[] arrayX = new int[3];
      int[] arrayY = new int[3];

      // 縦方向は画像を回転させます。
      if (direction == HORIZONTAL) {
        g2.translate(0, y);
        g2.rotate(Math.PI);
        g2.rotate(Math.PI / 2.0);
        int temp = x;
        x = y;
        y = temp;
      }

      // 背景の作成
      GradientPaint gp = new GradientPaint(0, 0, START_COLOR, x, 0,
          END_COLOR);
      g2.setPaint(gp);
      g2.fillRect(0, 0, x, y);

      // 文字の描画
      if(isAntialias){
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }
      g2.setFont(g.getFont().deriveFont(BAR_SIZE*0.9f));
      g2.setColor(FONT_COLOR);
      String title = titleString;
      FontMetrics fm = g2.getFontMetrics();
      // Cuts the title to the length minus 40 pixels by default, keeping at least 2 characters. If
      // anything was cut, 2 more characters make room for "...", so "Hello World" cut to "Hello W"
      // shows as "Hello...".
      while(fm.stringWidth(title)>x-MARGIN*2-BAR_SIZE-10 && title.length()>2){
        title = title.substring(0,title.length()-1);
      }
      if(!title.equals(titleString)){
        title = title.substring(0, title.length()-2)+"...";
      }
      g2.drawString(title, MARGIN, (int)(BAR_SIZE*0.8f));

      // 記号の描画
      g2.setColor(Color.BLACK);

      // The marker is an upward triangle at the far end of the bar. With x 200, y 20 and MARGIN 5
      // its points are (185,5), (175,15) and (195,15). Collapsing mirrors each y to (185,15),
      // (175,5) and (195,5), so it points down.
      arrayX[0] = x - MARGIN - y/2;
      arrayY[0] = MARGIN;
      arrayX[1] = x - MARGIN - y;
      arrayY[1] = y - MARGIN;
      arrayX[2] = x - MARGIN;
      arrayY[2] = y - MARGIN;
      if (isCollapse) {
        arrayY[0] = y - arrayY[0];
        arrayY[1] = y - arrayY[1];
        arrayY[2] = y - arrayY[2];
      }
      g2.fillPolygon(arrayX, arrayY, 3);
      g2.dispose();
    }
  }
}
