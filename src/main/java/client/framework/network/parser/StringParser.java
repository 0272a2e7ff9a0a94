/*
 * Converts between action triplets and a text format of the form ACTION:SENDER@v,v;v|, where the
 * sender part is optional, ',' separates values within a group and ';' separates groups.
 * parseMessage accepts only String messages and splits them into action, sender and a jagged
 * String matrix. createMessage walks a value matrix the other way and ends the text with '|'. No
 * state is kept between calls.
 */
package client.framework.network.parser;

import client.framework.Utils;

import java.io.IOException;
import java.util.Vector;

public class StringParser implements MessageParser {

	private static final char SEP_ACTION = ':';
	private static final char SEP_SENDER = '@';
	private static final char SEP_VALUEPAIR = ';';
	private static final char SEP_VALUE = ',';
	private static final char END_OF_MESSAGE = '|';
		
	/**
	 * Parses a network message into an action triplet holding the action name,
	 * the sender (if any) and the attribute values as arrays of Strings.
	 * 
	 * @param message the network message to parse
	 * @return the parsed action triplet
	 * @throws IOException if an invalid message is received
	 */
	public ActionTriplet parseMessage(Object message) throws IOException {
		if (message instanceof String)
			return parseStringMessage((String) message);
		else
			throw new IOException(Utils.buildString(new Object[] {"Expected String, found: ",
															message.getClass().getName()}));
	}
	
	public Object createMessage(Action action, Object[][] values) {
		return createStringMessage(action, values);
	}
	
	/**************************************************************************
	 *                                                          Private MEMBERS
	 **************************************************************************/
	
	private ActionTriplet parseStringMessage(String message) throws IOException {
		// The action is everything before the first ':', and a message without one is rejected;
		// for example "POS:p1@10,20;5" gives action "POS".
		int indexOfActionSeparator = message.indexOf(SEP_ACTION);
		if(indexOfActionSeparator < 0)
			throw new IOException("Invalid message: Missing action separator '" + SEP_ACTION + "'");
		String action = message.substring(0, indexOfActionSeparator);	
		String sender = null;
		
		// The '@' is looked up in the whole message, so the sender is the text between ':' and the
		// first '@', here "p1", and the attributes start after it; without '@' the sender stays
		// null.
		int indexOfSenderSeparator = message.indexOf(SEP_SENDER);
		if(indexOfSenderSeparator >= 0) {
			sender = message.substring(indexOfActionSeparator + 1, indexOfSenderSeparator);
			message = message.substring(indexOfSenderSeparator + 1);
		} else
			message = message.substring(indexOfActionSeparator + 1);

		String[][] attributes = getAttributes(message);
		
		return new ActionTriplet(action, sender, attributes);
	}

	private static String[][] getAttributes(String message) {
		// An empty attribute part yields null rather than an empty matrix, so "POS:" parses to
		// null values.
		if (message.length() > 0) {
			// parse attribute arrays
			int indexOfLastIdentifier = 0;
			int indexOfNextIdentifier = message.indexOf(SEP_VALUEPAIR);
			Vector arrays = new Vector();
			while(indexOfNextIdentifier >= 0) {
				// Each ';'-delimited group becomes one row, and the text after the last ';' is
				// always added, so "10,20;5" gives {{"10","20"},{"5"}} and a trailing ';' adds a
				// row holding one empty string.
				arrays.addElement(getAttributeString(message.substring(indexOfLastIdentifier, indexOfNextIdentifier)));
				indexOfLastIdentifier = indexOfNextIdentifier + 1;
				indexOfNextIdentifier = message.indexOf(SEP_VALUEPAIR, indexOfLastIdentifier);
			}
			arrays.addElement(getAttributeString(message.substring(indexOfLastIdentifier)));
			
			// build attribute matrix
			int nofArrays = arrays.size();
			String[][] attributes = new String[nofArrays][];
			for (int i = 0; i < nofArrays; ++i)
				attributes[i] = (String[]) arrays.elementAt(i);
			return attributes;
			
		} else
			return null;
	}

	private static String[] getAttributeString(String attributeString) {
		int before = 0;
		int after = attributeString.indexOf(SEP_VALUE);
		Vector vector = new Vector();
		while(after >= 0) {
			vector.addElement(attributeString.substring(before, after));
			before = after + 1;
			after = attributeString.indexOf(SEP_VALUE, before);
		}
		vector.addElement(attributeString.substring(before));
		int nofAttributes = vector.size();
		String[] attributes = new String[vector.size()];
		for(int i = 0; i < nofAttributes; ++i)
			attributes[i] = (String) vector.elementAt(i);
		return attributes;
	}

	/**
	 * Each value is followed by ',', the last ',' of each row is overwritten with ';', and the
	 * final ';' is removed: {{10,20},{5}} becomes "10,20," then "10,20;", then "10,20;5;", then
	 * "10,20;5", giving "POS:10,20;5|"; null values give "POS:|".
	 */
	private String createStringMessage(Action action, Object[][] values) {		
		StringBuffer buffer = new StringBuffer(action.getName()).append(SEP_ACTION);
		
		if(values != null) {
			// process attribute value pairs
			int nofValues = values.length;
			for(int value_no = 0; value_no < nofValues; ++value_no) {
				int nofAttributes = values[value_no].length;
				for(int attribute_no = 0; attribute_no < nofAttributes; ++attribute_no)
					buffer.append(values[value_no][attribute_no]).append(SEP_VALUE);

				buffer.setCharAt(buffer.length()-1, SEP_VALUEPAIR);
			}
			buffer.deleteCharAt(buffer.length()-1);
		}
		buffer.append(END_OF_MESSAGE);
		
		return buffer.toString();
		
	}
	
}
