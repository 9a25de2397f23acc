package general;

import java.io.BufferedReader;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Static message lookup. Translation happens only when the language is "JP"; otherwise ids, and
 * ids that the message file lacks, are returned as they are.
 */
public class Lang {

	public static boolean isDebug = false;
	private static String lang = "EN";
	/*
	 * (ID, translated message)
	 */
	private static TreeMap<String, String> map;

	public static void setMap(BufferedReader br) {
		Locale jp = new Locale("ja", "", "");
		String str = Locale.getDefault().getLanguage();
		// Only loads a map when the default locale's language is Japanese; otherwise the language
		// stays as it was.
		if (!str.equals(jp.getLanguage())) {
			return;
		}
		setMap(br, "JP");
	}

	public static void setMap(BufferedReader br, String language) {
		try {
			// The language is stored before the check, so any value other than "JP" turns
			// translation off.
			lang = language;
			if (!lang.equals("JP")) {
				return;
			}
			map = new TreeMap<String, String>();
			String line = "";
			while ((line = br.readLine()) != null) {
				// The file holds "ID=" lines, each followed by lines up to a blank line; the first
				// line starting with the language code supplies the text after its first three
				// characters.
				if (line.startsWith("ID=")) {
					String s1 = line.substring(3);
					String s2 = "";
					while ((s2 = br.readLine()) != null) {
						if (s2.startsWith(lang)) {
							map.put(s1, s2.substring(3));
							break;
						} else if (s2.length() == 0) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getMes(String id) {

		if (!lang.equals("JP"))
			return id;
		// Real newlines are turned into a literal backslash-n to match the keys in the file, then
		// turned back into newlines in the result.
		id = id.replaceAll("\n", "\\\\n");
		String str = "";
		if (isDebug) {
			str = id + " " + map.getOrDefault(id, id).replaceAll("\\\\n", "\n");
		} else {
			str = map.getOrDefault(id, id).replaceAll("\\\\n", "\n");
		}
		return str;
	}

	/**
	 * 入力したIDに対するメッセージを取得します。
	 * 
	 * @param id
	 *            ID
	 * @param arg
	 *            変換郁のメッセージ引数 ([ARG]に変換される)
	 */
	public static String getMes(String id, String[] arg) {
		String str = "";
		if (lang.equals("JP")) {
			str = map.getOrDefault(id, id);
		} else {
			str = id;
		}
		// Each argument replaces the next "[ARG]" in order, taken literally; extra arguments are
		// ignored.
		for (int i = 0; i < arg.length; i++) {
			str = str.replaceFirst("\\[ARG\\]", Matcher.quoteReplacement(arg[i]));
		}
		str = str.replaceAll("\\\\n", "\n");
		if (isDebug) {
			return id + " " + str;
		} else {
			return str;
		}
	}

	public static String getLang() {

		return lang;
	}
}
