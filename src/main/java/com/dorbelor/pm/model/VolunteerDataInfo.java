/*
 * Serializable holder of a number string, hours, star count and float score.
 */
package com.dorbelor.pm.model;

import java.io.Serializable;

public class VolunteerDataInfo implements Serializable{
	public String vnum;
	public float shours;
	public int vstars;
	public float jf;
}
