/*
 * Holds fixed tables of classification codes for levels 3 to 9 and returns, for a code chosen at
 * one level, the choices for the next. get1th offers the single root code FL, which get3th
 * accepts; get4th, get6th and get8th pick a table row from their argument, while get5th, get7th
 * and get9th ignore it. Except for get1th and the "?" case of get4th, the getters return the
 * internal arrays, not copies, so writing into one alters later results. get3th, get4th and get6th
 * can return null, and a null argument to any getter that reads it throws NullPointerException.
 */
package id;

public class IDManager {

	/*
	 * 第三階層<br>
	 */
	private ID[] level3;

	/*
	 * 第四階層<br> index1 is that of level3. index2 is that of level4.
	 */
	private ID[][] level4;

	/*
	 * 第五階層<br>
	 */
	private ID[] level5;

	/*
	 * 第六階層<br>
	 */
	private ID[][] level6;

	/*
	 * 第七階層<br>
	 */
	private ID[] level7;

	/*
	 * 第八階層<br>
	 */
	private ID[][] level8;

	/*
	 * 第九階層<br>
	 */
	private ID[] level9;

	public IDManager() {
		level3 = new ID[9];
		level3[0] = new ID("1", "Chalcone, Dihydrochalcone and Aurone");
		level3[1] = new ID("2", "Flavanone");
		level3[2] = new ID("3", "Flavone");
		level3[3] = new ID("4", "Dihydrovlavonol");
		level3[4] = new ID("5", "Flavonol");
		level3[5] = new ID("6", "Flavan");
		level3[6] = new ID("7", "Anthocyanin");
		level3[7] = new ID("I", "Isoflavonoid");
		level3[8] = new ID("N", "Neoflavonoid");

		// Rows differ in length (4, 1, 1, 1, 1, 4, 2, 10, 6), and codes such as F or D recur
		// across rows, so a code means something only within its parent's row.
		level4 = new ID[9][];
		level4[0] = new ID[4];
		level4[0][0] = new ID("C", "Chalcone");
		level4[0][1] = new ID("D", "Dihydrochalcone");
		level4[0][2] = new ID("A", "Aurone");
		level4[0][3] = new ID("B", "Auronol");
		level4[1] = new ID[1];
		level4[1][0] = new ID("F", "Flavanone");
		level4[2] = new ID[1];
		level4[2][0] = new ID("F", "Flavone");
		level4[3] = new ID[1];
		level4[3][0] = new ID("D", "Dihydroflavonol");
		level4[4] = new ID[1];
		level4[4][0] = new ID("F", "Flavonol");
		level4[5] = new ID[4];
		level4[5][0] = new ID("F", "Flavan");
		level4[5][1] = new ID("3", "Flavan 3-ol");
		level4[5][2] = new ID("4", "Flavan 4-ol");
		level4[5][3] = new ID("D", "Flavan 3,4-diol");
		level4[6] = new ID[2];
		level4[6][0] = new ID("A", "Anthocyanin");
		level4[6][1] = new ID("D", "3-Desoxyanthocyanin");
		level4[7] = new ID[10];
		level4[7][0] = new ID("A", "Isoflavone");
		level4[7][1] = new ID("B", "Isoflavanone");
		level4[7][2] = new ID("C", "Isoflavan");
		level4[7][3] = new ID("D", "Pterocarpane");
		level4[7][4] = new ID("E", "Coumestan");
		level4[7][5] = new ID("F", "Rotenoid");
		level4[7][6] = new ID("G", "Coumaranochromone");
		level4[7][7] = new ID("H", "3-Arylcoumarin");
		level4[7][8] = new ID("I", "2-Arylbenzofurans");
		level4[7][9] = new ID("J", "alpha-Methoxybenzoin");
		level4[8] = new ID[6];
		level4[8][0] = new ID("A", "4-Arylcoumarin");
		level4[8][1] = new ID("B", "4-Arylchroman");
		level4[8][2] = new ID("C", "Dalbergione");
		level4[8][3] = new ID("D", "Dalbergiquinol");
		level4[8][4] = new ID("E", "Neoflavene");
		level4[8][5] = new ID("F", "Coumarinic acid");

		// One flat list offered after every level4 choice; codes are one or two characters, and
		// get6th returns null for the two-character ones.
		level5 = new ID[21];
		level5[0] = new ID("A", "From Naringenin Chalcone");
		level5[1] = new ID("B", "From Naringenin Chalcone");
		level5[2] = new ID("C", "From Naringenin Chalcone");
		level5[3] = new ID("D", "From Naringenin Chalcone");
		level5[4] = new ID("E", "From Naringenin Chalcone");
		level5[5] = new ID("F", "From Naringenin Chalcone");
		level5[6] = new ID("G", "From Naringenin Chalcone");
		level5[7] = new ID("1", "From Isoliquritigenin");
		level5[8] = new ID("2", "From Isoliquritigenin");
		level5[9] = new ID("3", "From Isoliquritigenin");
		level5[10] = new ID("4", "From Isoliquritigenin");
		level5[11] = new ID("9", "Minor Core");
		level5[12] = new ID("HX", "alpha-Hydroxy");
		level5[13] = new ID("HY", "beta-Hydroxy");
		level5[14] = new ID("QU", "Quinone");
		level5[15] = new ID("PT", "Peltogynoid");
		level5[16] = new ID("RT", "Retrochalcone");
		level5[17] = new ID("WX", "Dehydro-core");
		level5[18] = new ID("WY", "Dehydro-core");
		level5[19] = new ID("RN", "Additional ring core");
		level5[20] = new ID("UN", "Unusual core");

		// Row 1 keeps only the A, C, G, L, 8 and 9 entries of row 0.
		level6 = new ID[2][];
		level6[0] = new ID[14];
		level6[0][0] = new ID("A", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][1] = new ID("B", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][2] = new ID("C", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][3] = new ID("D", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][4] = new ID("E", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][5] = new ID("F", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][6] = new ID("G", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][7] = new ID("H", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][8] = new ID("I", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][9] = new ID("J", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][10] = new ID("K", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][11] = new ID("L", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[0][12] = new ID("8", "4-Deshydroxy (from Cinnamoyl-CoA)");
		level6[0][13] = new ID("9", "4-Deshydroxy (from Cinnamoyl-CoA)");
		level6[1] = new ID[6];
		level6[1][0] = new ID("A", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[1][1] = new ID("C", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[1][2] = new ID("G", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[1][3] = new ID("L", "4-Hydroxy (from p-Coumaroyl CoA)");
		level6[1][4] = new ID("8", "4-Deshydroxy (from Cinnamoyl-CoA)");
		level6[1][5] = new ID("9", "4-Deshydroxy (from Cinnamoyl-CoA)");

		level7 = new ID[6];
		level7[0] = new ID("N", "Aglycon");
		level7[1] = new ID("G", "O-glycoside");
		level7[2] = new ID("C", "C-glycoside");
		level7[3] = new ID("D", "O-glycoside and C-glycoside");
		// Combined codes; ID.getRegex turns "G, D" into the class [GD].
		level7[4] = new ID("G, D", "All O-glycoside");
		level7[5] = new ID("C, D", "All C-glycoside");

		// Row 1 replaces row 0's S entry with four glycosidation codes and then reuses the
		// remaining eight.
		level8 = new ID[2][];
		level8[0] = new ID[9];
		level8[0][0] = new ID("S", "Simple substitution");
		level8[0][1] = new ID("M", "C-Alkylated(C1, C2, or C3)");
		level8[0][2] = new ID("I", "Prenylated(noncyclic)");
		level8[0][3] = new ID("R", "Prenylated (cyclic)");
		level8[0][4] = new ID("F", "Furanoflavonoid");
		level8[0][5] = new ID("P", "Pyranoflavonoid");
		level8[0][6] = new ID("D", "Furano- and Pyrano- flavonoid");
		level8[0][7] = new ID("N", "Flavonophenylpropanoid(Flavonolignan)");
		level8[0][8] = new ID("C", "Complex substitution");
		level8[1] = new ID[12];
		level8[1][0] = new ID("L", "3-glycoside related");
		level8[1][1] = new ID("A", "3-galactoside related");
		level8[1][2] = new ID("S", "Other glycosidation pattern");
		level8[1][3] = new ID("L, A, S", "3-glycoside");
		// Entries 4 to 11 are the same ID objects as row 0 entries 1 to 8, not copies.
		level8[1][4] = level8[0][1];
		level8[1][5] = level8[0][2];
		level8[1][6] = level8[0][3];
		level8[1][7] = level8[0][4];
		level8[1][8] = level8[0][5];
		level8[1][9] = level8[0][6];
		level8[1][10] = level8[0][7];
		level8[1][11] = level8[0][8];

		level9 = new ID[5];
		level9[0] = new ID("0", "Normal");
		level9[1] = new ID("N", "With nitrate");
		level9[2] = new ID("S", "With sulfate");
		level9[3] = new ID("H", "With halogen");
		// Combined code; getRegex gives [NSH].
		level9[4] = new ID("N, S, H", "Hetero elements");
	}

	/**
	 * 第2階層以後を検索する時、第一階層を検索してからfl~に行くことを前提とする。
	 */
	public ID[] get1th() {
		// Builds a new one-element array on every call, so changes to it never reach the manager.
		ID[] ids = new ID[1];
		ids[0] = new ID("FL", "Flavonoid");
		return ids;
	}

	public ID[] get3th(String id) {

		// Only the exact code FL selects level3; any other string yields null.
		if (id.equals("FL")) {
			return level3;
		} else {
			return null;
		}
	}

	public ID[] get4th(String id) {

		// "?" gets a fresh single Any entry rather than a level4 row; for example "6" returns the
		// four flavan codes, and "8" returns null.
		if (id.equals("?")) {
			ID[] ids = new ID[1];
			ids[0] = new ID("?", "Any");
			return ids;
		} else if (id.equals("1")) {
			return level4[0];
		} else if (id.equals("2")) {
			return level4[1];
		} else if (id.equals("3")) {
			return level4[2];
		} else if (id.equals("4")) {
			return level4[3];
		} else if (id.equals("5")) {
			return level4[4];
		} else if (id.equals("6")) {
			return level4[5];
		} else if (id.equals("7")) {
			return level4[6];
		} else if (id.equals("I")) {
			return level4[7];
		} else if (id.equals("N")) {
			return level4[8];
		} else {
			return null;
		}
	}

	public ID[] get5th(String id) {

		// The argument is ignored, so every input, even null, gets the same array.
		return level5;
	}

	public ID[] get6th(String id) {

		// Only single-character codes pass: "?" or A to D select row 0 (14 entries), any other
		// character such as "1" or "G" selects row 1, and "HX", "" or longer codes return null.
		if (id.length() == 1) {
			if (id.equals("?") | id.equals("A") | id.equals("B")
					| id.equals("C") | id.equals("D")) {
				return level6[0];
			} else {
				return level6[1];
			}
		} else {
			return null;
		}
	}

	public ID[] get7th(String id) {

		// Argument ignored; same array for any input.
		return level7;
	}

	public ID[] get8th(String id) {

		// matches needs the whole string: two characters, the first ?, 5 or 7 and the second ?, G
		// or D. "5G" and "??" select row 1; "5N", "3G" or a longer string fall to row 0.
		if(id.matches("[?57][?GD]")){
			return level8[1];
		}else{
			return level8[0];
		}
	}

	public ID[] get9th(String id) {

		// Argument ignored, as in get5th and get7th.
		return level9;
	}

}
