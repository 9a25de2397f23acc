/*
 * Holds a rectangle with a message and a category flag, and tests whether a point lies inside it.
 * Position, size and message can change after construction; the flag cannot.
 */
package general;

import java.awt.Point;

/**
 * マウスポインタが上にあるかを判定し、メッセージを保持する長方形の領域。
 */

public class RectangleData {
	/**
	 * 代謝物を選択していることを表す
	 */
	public static final int FLAG_METABOLITE = 0;
	/**
	 * IDリストをクリックしたことを表す
	 */
	public static final int FLAG_METABID = 1;
	/**
	 * 種を選択中であることを表す
	 */
	public static final int FLAG_SPECIES = 2;
	/**
	 * パスウエイを選択していることを表す
	 */
	public static final int FLAG_PATHWAY = 3;
	/**
	 * タイトルの表示部を表す
	 */
	public static final int FLAG_TITLE = 4;
	/**
	 * 酵素を選択していることを表す
	 */
	public static final int FLAG_ENZYME = 5;
	/**
	 * 番号の表示部を表す
	 */
	public static final int FLAG_NUMBER = 6;
	/**
	 * コメントの表示部を表す
	 */
	public static final int FLAG_COMMENT = 7;
	/**
	 * 遺伝子の表示部を表す
	 */
	public static final int FLAG_GENE = 8;

	private int mx;
	private int my;
	private int width;
	private int height;
	/**
	 * Meant to hold one of the FLAG_ constants, but any int is stored as given.
	 */
	private int flag;
	private String message;

	public RectangleData(int x, int y, int w, int h, int flag, String mes) {
		mx = x;
		my = y;
		width = w;
		height = h;
		this.flag = flag;
		message = mes;
	}

	public void setX(int x) {
		mx = x;
	}

	public void setY(int y) {
		my = y;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setHeight(int h) {
		height = h;
	}

	public void setMessage(String s) {
		message = s;
	}

	public int getX() {
		return mx;
	}

	public int getY() {
		return my;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFlag() {
		return flag;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Edges are inclusive: x 10 and width 5 hit x 10 through 15, six pixels. A negative width or
	 * height hits nothing.
	 */
	public boolean isHit(Point p) {
		if (mx <= p.getX() & mx + width >= p.getX() & my <= p.getY()
				& my + height >= p.getY())
			return true;
		return false;
	}

	/**
	 * Same inclusive test as the Point form.
	 */
	public boolean isHit(int x, int y) {
		return isHit(new Point(x, y));
	}
}
