package com.obrorix.diagnostics;

import com.obrorix.CardReaderHost;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class containing the methods that read some parameters coming
 * from browser HTML
 *
 */
public class RequestParams {
	
	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(RequestParams.class.getName());
	
	/**
	 * Tells if UIDs must be formatted short or not.
	 * 
	 * @param 	host   The web client.
	 * @return 	true if the UIDs must be formatted short else false.
	 */
	public static boolean isShortUids(CardReaderHost host) {
		boolean short_uids = false;
		if (host != null) {
			String value = host.getParameter("shortUids");
			if(value != null && "true".equalsIgnoreCase(value)) {
				short_uids = true;
			}
		}
		return short_uids;
	}
	
	/**
	 * Reads the group code that may be passed as parameter of the web client
	 * page.
	 * 
	 * @param 	host 	The web client.
	 * @return 	The group code, or null if no group code was set.
	 */
	public static String getCodeGroup(CardReaderHost host) {
		if (host == null) {
			return null;
		}
		else {
			return host.getParameter("codeGroup");
		}
	}
	
	/**
	 * Reads the Tag ID that may be passed as parameter of the web client
	 * page.
	 * 
	 * @param 	host 	The web client.
	 * @return 	The Tag ID, or null if no Tag ID was set.
	 */
	public static String getTagId(CardReaderHost host) {
		String tagID = null;
		if (host == null) {
			tagID = null;
		}
		else {
			tagID = host.getParameter("tagID");
		}
		return tagID;
	}
	
	/**
	 * Reads the retailer identifiers parameter that may be passed as parameter of the web client
	 * page, as a comma separated list.
	 * 
	 * @param 	host   The web client.
	 * @return 	The list of retailer identifiers, or null if no retailer identifier was set.
	 */
	public static String[] getRetailerIds(CardReaderHost host) {
		String txt = null;
		if(host != null) {
			txt = host.getParameter("retailerIDs");
		}
		return txt == null ? null : txt.split(",");
	}
	
	/**
	 * Reads the order of use of the cards that may be passed as parameter of the web client
	 * page.
	 * @param 	host 	The web client.
	 * @return 	The array of the card order, or null if no valid card order was specified.
	 */
	public static int[] getCardOrder(CardReaderHost host) {
		int[] cardOrder = null;
		String stringValue = host.getParameter("cardOrder");
		if (stringValue != null && !"".equals(stringValue)) {
			try {
				String[] orderString = stringValue.split(",");
				cardOrder = new int[orderString.length];
				for (int index = 0; index < orderString.length; index++) {
					cardOrder[index] = Integer.parseInt(orderString[index]);
				}
			}
			catch (Exception ex) {
				cardOrder = null;
				logger.log(Level.SEVERE, "Unable to parse custom card order: {0}", stringValue);
			}
		}
		return cardOrder;
	}

}
