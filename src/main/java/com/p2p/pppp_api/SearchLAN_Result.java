/*
 * Value holder for one LAN search hit: device ID bytes, model name and IP text, with getters that
 * return an empty string for any unset field.
 */
package com.p2p.pppp_api;

public class SearchLAN_Result {
	byte[] dev_id = null;
	String ipaddress = null;
	String modelName= null;

	public SearchLAN_Result() {

	}
	
	public SearchLAN_Result(byte[] did) {
		dev_id = did;
	}

	public SearchLAN_Result(byte[] did, String ip) {
		dev_id = did;
		ipaddress = ip;
	}

	public SearchLAN_Result(byte[] did,String model, String ip) {
		dev_id = did;
		modelName = model;
		ipaddress = ip;
	}

	/**
	 * Stops at the first NUL and uses the platform charset, e.g. {'A','B',0,'C'} gives "AB".
	 */
	private String bytesToString(byte[] bytes) {
		  int i;
		  for (i=0; i < bytes.length && bytes[i] != '\0'; i++);
		  return (i==0)? 
		    "" : new String(bytes, 0, i);		 
	}	

	public String getDevId(){
		if (dev_id==null)
			return "";
		return bytesToString(dev_id);
	}

	public String getIPAddr(){
		if (ipaddress==null)
			return "";
		return ipaddress;
	}

	public String getModelName() {
		if (modelName==null)
			return "";
		return modelName;
	}
}
