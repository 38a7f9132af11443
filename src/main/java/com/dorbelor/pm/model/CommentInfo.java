/*
 * Plain holder for one comment's picture, time, name, text and integer score.
 */
package com.dorbelor.pm.model;

public class CommentInfo {

	public String pic;
	public String ctime;
	public String vname;
	public String comment;
	public int score;

}
