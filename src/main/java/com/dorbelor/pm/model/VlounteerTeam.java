/*
 * Plain pair of an organization id and name, with an optional constructor.
 */
package com.dorbelor.pm.model;

public class VlounteerTeam {

	public int orgid;
	public String orgname;
	
	public VlounteerTeam(){
		
	}
	
	public VlounteerTeam(int _id, String _name) {
		orgid = _id;
		orgname = _name;
	}
}
