/*
 * Groups two integer status codes with a list of ActHandleInfo entries.
 */
package com.dorbelor.pm.model;

import java.util.ArrayList;

public class VactData {

	public int vactstatus;
	public int role;
	public ArrayList<ActHandleInfo> vactions;
}
