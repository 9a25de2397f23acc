/*
 * Pairs a classification code with its explanation.
 */
package id;

public class ID {
	
	private String id;
	private String ex;
	
	public ID(String id, String ex) {
		this.id = id;
		this.ex = ex;
	}
	
	public String getID() {
		return id;
	}
	
	/**
	 * A comma-separated code becomes a character class: "G, D" gives [GD]; single codes return
	 * unchanged.
	 */
	public String getRegex(){
		String temp = id;
		if(temp.indexOf(", ") > 0){
			temp = temp.replaceAll(", ", "");
			temp = "["+temp+"]"; 
		}
		return temp;
	}
	
	public String getExplanation() {
		return ex;
	}
	
	public String toString() {
		return getID()+" : "+getExplanation();
	}

}
