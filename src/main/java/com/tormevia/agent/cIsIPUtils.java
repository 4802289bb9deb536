/*
 * Helpers for IPv4 addresses. One reverses a byte array in place; the other expands a dotted range
 * string into every address it covers, by parsing each of the four parts into a start and stop and
 * looping over them.
 */
package com.tormevia.agent;

import java.util.ArrayList;

public class cIsIPUtils {
	/**
	 * Swaps ends toward the middle in place and returns the same array, so {10,0,0,1} becomes
	 * {1,0,0,10}. With an odd length the middle byte stays put.
	 */
	public byte[] reverseArray (byte[] address) {
		for(int i = 0, j = address.length-1; j > i; j--, i++)
	    {
	         byte tmp = address[j];
	         address[j] = address[i];
	         address[i] = tmp;
	    }
		return address;
	}
	
	/**
	 * Expects four dot-separated parts, each a number or start-end. A string with no dash comes
	 * back unchanged as the only entry, and one without four parts gives an empty list.
	 */
	public ArrayList<String> generate_ips(String range) {
		ArrayList<String> ipList = new ArrayList<String>();
    	String[] octets = null;
    	boolean valid_to_parse = false;
		// A null range throws inside this try and is caught, so an empty list is returned.
		try {
			if(range.contains(".")) {
				octets = range.split("\\.");
				if(octets.length == 4) {
					valid_to_parse = true;
				}
			}
		} catch(Exception e) {
		}
		
		if(valid_to_parse) {
			if(range.contains("-")) {
		    	int ipB4Start;
		    	int ipB4Stop;
		    	if(octets[0].contains("-")) {
		    		ipB4Start = Integer.parseInt(octets[0].split("-")[0]);
		    		ipB4Stop = Integer.parseInt(octets[0].split("-")[1]);
		    	} else {
		    		ipB4Start = Integer.parseInt(octets[0]);
		    		ipB4Stop = Integer.parseInt(octets[0]);
		    	}
		    	int ipB3Start;
		    	int ipB3Stop;
		    	if(octets[1].contains("-")) {
		    		ipB3Start = Integer.parseInt(octets[1].split("-")[0]);
		    		ipB3Stop = Integer.parseInt(octets[1].split("-")[1]);
		    	} else {
		    		ipB3Start = Integer.parseInt(octets[1]);
		    		ipB3Stop = Integer.parseInt(octets[1]);
		    	}
		    	int ipB2Start;
		    	int ipB2Stop;
		    	if(octets[2].contains("-")) {
		    		ipB2Start = Integer.parseInt(octets[2].split("-")[0]);
		    		ipB2Stop = Integer.parseInt(octets[2].split("-")[1]);
		    	} else {
		    		ipB2Start = Integer.parseInt(octets[2]);
		    		ipB2Stop = Integer.parseInt(octets[2]);
		    	}
		    	int ipB1Start;
		    	int ipB1Stop;
		    	if(octets[3].contains("-")) {
		    		ipB1Start = Integer.parseInt(octets[3].split("-")[0]);
		    		ipB1Stop = Integer.parseInt(octets[3].split("-")[1]);
		    	} else {
		    		ipB1Start = Integer.parseInt(octets[3]);
		    		ipB1Stop = Integer.parseInt(octets[3]);
		    	}
		    	
		    	for(int ipB4 = ipB4Start; ipB4 <= ipB4Stop; ipB4++) {
		    		for(int ipB3 = ipB3Start; ipB3 <= ipB3Stop; ipB3++) {
		    			for(int ipB2 = ipB2Start; ipB2 <= ipB2Stop; ipB2++) {
		    				for(int ipB1 = ipB1Start; ipB1 <= ipB1Stop; ipB1++) {
		    					String mergeIP = ipB4 + "." + ipB3 + "." + ipB2 + "." + ipB1;
		    					ipList.add(mergeIP);
		    				}
		    			}
		    		}
		    	}
		    	
		    } else {
		    	ipList.add(range);
		    }
		}
	    return ipList;
	}
    
}
