/*
 * Holds one recognized word with its confidence, id and frame. It is set once in the constructor
 * and, with no setters, only read afterwards through the getters.
 */
package com.lorrirex.android.acaasr;

public class acaasrresult{
	private String word;
	private float confidence;
	private int id;
	private int frame;

	public acaasrresult(String sword, float sconf, int sid, int sframe){
		word = sword;
		confidence = sconf;
		id = sid;
		frame = sframe;
	}

	public String getWord(){
		return this.word;
	}
	public float getConfidence(){
		return this.confidence;
	}
	public int getId() {
		return this.id;
	}

	public int getFrame() {
		return this.frame;
	}
	


}
