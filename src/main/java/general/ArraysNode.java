package general;

import java.util.Objects;
import java.util.Vector;

/**
 * Tree node that links to parent and children by int index into the tree's node array, not by
 * object reference.
 */
public class ArraysNode {

  public static final int MIN_IMPORTANT = 0;
  public static final int MAX_IMPORTANT = 99;

  private int parent;
  private Vector<Integer> children;

  private String id;
  private String nameLabel;
  private String countLabel = "";
  private String alias;
  private String[] jp_names;
  private String[] en_names;
  private int hitCount;
  private int important;
  private int imageNumber;

  private boolean check;
  private boolean childHide;
  private boolean haveInfo;
  private int level;
  private boolean open;
  private boolean hasEx;
  private String[] words;

  /**
   * コンストラクタ
   * @param parent 親ノードへのリンク
   * @param label ノードに表示するラベル
   * @param haveInfo 詳細情報を持っているか
   * @param level ツリーのレベル
   */
  public ArraysNode(int parent, String label, boolean haveInfo, int level){
    this(parent, label, "", 0, haveInfo, level);
  }

  /**
   * コンストラクタ<br>
   * ノードID、ノードに表示するラベルでノードを作成する。
   * @param parent 親ノードへのリンク
   * @param label ノードに表示するラベル
   * @param id ノードのID
   * @param haveInfo 詳細情報を持っているか
   * @param level ツリーのレベル
   */
  public ArraysNode(int parent, String label, String id, boolean haveInfo, int level){
    this(parent, label,id, 0, haveInfo, level);
  }

  /**
   * コンストラクタ
   * @param parent 親ノードへのリンク
   * @param label ノードに表示するラベル
   * @param id ノードのID
   * @param image_num ノードに表示するアイコンの番号
   * @param haveInfo 詳細情報を持っているか
   * @param level ツリーのレベル
   */
  public ArraysNode(int parent, String label, String id, int image_num, boolean haveInfo, int level){
    this.parent = parent;
    this.id = id;
    important = MIN_IMPORTANT;
    imageNumber = image_num;
    this.haveInfo = haveInfo;
    this.level = level;
    hitCount = 0;
    open = false;
    children = new Vector<Integer>();
    //数字集計 ラベル作成
    // A trailing " <digits>" is split off as the count label, e.g. "abc 12" gives label "abc" and
    // countLabel " 12".
    int pos = label.lastIndexOf(" ");
    // pos must be above 0 so a label that starts with its only space keeps it; with no space
    // countLabel stays empty.
    if(pos>0){
      countLabel = label.substring(pos);
      if(!countLabel.matches("^ [0-9]*$")){
        countLabel = "";
      }else{
        label = label.substring(0, pos);
      }
    }
    // The appended "$\t" keeps trailing empty fields from being dropped by split, so a label with
    // four '$' fields yields exactly five parts.
    String ws = label+"$\t";
    String names[] = ws.split("\\$");
    // Five parts means the form alias$name$jp;names$en;names; the fifth part is the tab sentinel.
    if(names.length == 5){
      jp_names = names[2].split(";");
      en_names = names[3].split(";");
      alias = names[0];
      if(names[1].length()>0){
        nameLabel = names[1];
      }else{
        nameLabel = alias;
      }
      // Turns '$' into ';' so the search words below include the alias, name and every alternate
      // name.
      ws = ws.replaceAll("\\$", ";");
      hasEx = true;
    }else{
      // Otherwise the label is read as alias;name: the sentinel is stripped from the field that
      // ends with it, and the search words are taken from the label alone.
      names = ws.split(";");
      alias = names[0];
      alias = alias.replaceFirst("\\$\t","");
      if(names.length == 1 || names[1].length() == 0){
        nameLabel = alias;
      }else{
        nameLabel = names[1];
        nameLabel = nameLabel.replaceFirst("\\$\t","");
      }
      ws = label;
      hasEx = false;
    }
    // Runs of ';' collapse to one so no empty search words appear between fields; matching is
    // lower case.
    ws = ws.toLowerCase().replaceAll(";;*", ";");
    words = ws.split(";");
  }

  /**
   * 親ノードへのリンクを設定
   * @param parent 親ノードへのリンク
   */
  public void setParent(int parent){
    this.parent = parent;
  }

  /**
   * 親ノードへのリンクを取得
   * @return ノードの親ノードへのリンク
   */
  public int getNodeParent(){
    return this.parent;
  }

  /**
   * 子ノードへのリンクを追加
   * @param child 追加する子ノード
   */
  public void addChild(int child){
    // Duplicates are ignored, so each child index appears at most once.
    for(int i=0; i<children.size(); i++){
      if(children.get(i).intValue() == child){
        return;
      }
    }
    children.add(new Integer(child));
  }

  /**
   * 子ノードへのリンクを削除
   * @param child 削除する子ノードへのリンク
   */
  public void removeChild(int child){
    // Removes only the first match; absent indices are ignored.
    for(int i=0; i<children.size(); i++){
      if(children.get(i).intValue() == child){
        children.remove(i);
        return;
      }
    }
  }

  /**
   * 全ての子ノードへのリンクを取得
   * @return 全ての子ノードへのリンクの配列
   */
  public int[] getChildren(){
    int links[] = new int[children.size()];
    for(int i=0; i<links.length; i++){
      links[i] = children.get(i).intValue();
    }
    return links;
  }

  /**
   * ノードのラベルを取得
   * @return ノードのラベル
   */
  public String getLabel(boolean name){
    if(name == true){
      return nameLabel+" "+countLabel;
    }else{
      return alias;
    }
  }

  /**
   * ノードのラベルを取得
   * @return ノードのラベル
   */
  public String getNameLabel(boolean name){
    if(name == true){
      return nameLabel;
    }else{
      return alias;
    }
  }

  /**
   * ノードのラベルを取得
   * @return ノードに他の表示文字列
   */
  public String[] getNames(){
    Vector<String> v_names = new Vector<String>();
    if(jp_names != null){
      for(int i=0; i<jp_names.length; i++){
        if(jp_names[i].length() > 0){
          v_names.add(jp_names[i]);
        }
      }
    }
    if(en_names != null){
      for(int i=0; i<en_names.length; i++){
        if(en_names[i].length() > 0){
          v_names.add(en_names[i]);
        }
      }
    }
    String names[] = new String[v_names.size()];
    int i=0;
    // Copies in the original order: Japanese names first, then English, skipping empty entries.
    while(v_names.size()>0){
      names[i] = v_names.remove(0);
      i++;
    }
    return names;
  }

  /**
   * 複数名称があるか否か
   * @return 複数名称があるか否か
   */
  public boolean hasExNames(){
    return hasEx;
  }

  /**
   * ノードのカウントラベルを取得
   * @return ノードのカウントラベル
   */
  public String getCountLabel(){
    return this.countLabel;
  }

  /**
   * ノードのIDを取得
   * @return ノードのID
   */
  public String getID(){
    return this.id;
  }

  /**
   * 詳細情報検索 文字セットを取得
   * @return 詳細情報検索（単語）配列
   */
  public String[] getSearchWords(){
    return this.words;
  }

  /**
   * ノードのレベルを取得
   * @return ノードのレベル
   */
  public int getLevel(){
    return this.level;
  }

  /**
   * 検索でヒットした計数をセット
   * @param hitCount ヒットした件数
   */
  public void setHitCount(int hitCount){
    this.hitCount = hitCount;
  }

  /**
   * 検索でヒットした計数を取得
   * @return hitCount 検索でヒットした件数
   */
  public int getHitCount(){
    return this.hitCount;
  }

  /**
   * 検索でヒットした数を1増加
   */
  public void increaseHitCount(){
    this.hitCount++;
  }

  /**
   * 検索でヒットした数を1減少
   */
  public void decreaseHitCount(){
    this.hitCount--;
  }

  /**
   * 重要度を設定
   */
  public void setImportant(int important){
    this.important = important;
  }

  /**
   * 重要度を取得
   */
  public int getImportant(){
    return this.important;
  }

  /**
   * ノードの画像番号を取得
   * @return ノードの画像番号
   */
  public int getImageNumber(){
    return this.imageNumber;
  }

  /**
   * ノードの画像番号を設定
   * @param imageNum ノードの画像番号
   */
  public void setImageNumber( int imageNum ){
    this.imageNumber = imageNum;
  }

  /**
   * 詳細情報をもっているか否かを取得
   * @return haveInfo 詳細情報をもっているか否か
   */
  public boolean doHaveInfo(){
    return haveInfo;
  }

  /**
   * チェックボタン
   * @param check check
   */
  public void setChecked(boolean check){
    // Checking keeps any existing importance above MIN and otherwise sets 1; unchecking resets to
    // MIN, so checked state is importance other than MIN.
    if(check){
      if(important == MIN_IMPORTANT){
        important = 1;
      }
    }else{
      important = MIN_IMPORTANT;
    }
  }

  /**
   * チェックボタン　チェック済みか否か取得
   * @return check チェック済みか否か
   */
  public boolean isChecked(){
    return important!=MIN_IMPORTANT;
  }

  /**
   * ノードHide設定
   * @param hide ノードを隠すか否か
   */
  public void setHide(boolean hide){
    this.childHide = hide;
  }

  /**
   * ノードHide状態取得
   */
  public boolean isHide(){
    return childHide;
  }

  /**
   * ノードが葉か否か
   */
  public boolean isLeaf(){
    if(children.size() == 0){
      return true;
    }else{
      return false;
    }
  }

  /**
   * ノードが展開されているか否か
   */
  public boolean isExpand(){
    return open;
  }

  /**
   * 展開
   */
  public void expand(){
    open = true;
  }

  /**
   * 縮小
   */
  public void collapse(){
    open = false;
  }

  public String toString(){
    String str = nameLabel + " "+countLabel;
    if(isLeaf()){
      str += " ["+id+"]";
    }else{
      str = "["+id+"] " + nameLabel;
    }
    if(this.getHitCount() > 0){
      str = str + " ("+this.getHitCount()+")";
    }
    return str;
  }

  /**
   * Compares the strings by content, and overloads rather than overrides Object.equals.
   */
  public boolean equals(ArraysNode aNode){
    return this.parent == aNode.parent
    && Objects.equals(this.nameLabel, aNode.nameLabel)
    && Objects.equals(this.countLabel, aNode.countLabel)
    && Objects.equals(this.id, aNode.id)
    && this.imageNumber == aNode.imageNumber;
  }

}
