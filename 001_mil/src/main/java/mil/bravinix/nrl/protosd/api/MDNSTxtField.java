/*
 * Holds an mDNS TXT record as string key/value pairs, built either from a jmDNS ServiceInfo, a
 * ready map or a raw text like "a=1 b=2" that init parses. The parsing constructors keep the raw
 * text so toString can fall back to it when no pairs were found. Callers read pairs through
 * getMap, getValueFor or the live Hashtable, and render them through toString or toHTMLString. The
 * PSID key carries a numeric level that getMessageLevelID reads and toString leaves out.
 */
package mil.bravinix.nrl.protosd.api;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import mil.bravinix.nrl.protosd.api.exception.InitializationException;

public class MDNSTxtField {

	/**
	 * Key whose value getMessageLevelID parses and toString skips.
	 */
	private static String INFO_CMD = "PSID";
    private static final String NL = System.getProperty("line.separator");

    /**
     * Trimmed source text; set only by the String and byte[] constructors, so it stays null
     * otherwise.
     */
    private String mDNSTextField;

    private Hashtable<String,String> keyValuePairs;

    public MDNSTxtField() {
    	keyValuePairs = new Hashtable<String,String>();
    }
    
    /**
     * Hashtable rejects null values, so a property with no string value is stored as "".
     */
    public MDNSTxtField( javax.jmdns.ServiceInfo sInfo ){
    	keyValuePairs = new Hashtable<String,String>();
    	Enumeration n = sInfo.getPropertyNames();
    	while(n.hasMoreElements()){
    		String key = (String)n.nextElement();
    		String val = sInfo.getPropertyString(key);
    		if(key != null){
    			keyValuePairs.put(key, val==null?"":val);
    		}
    	}
    }

    public MDNSTxtField( Hashtable<String,String> ht ) {
    	// The caller's table is used as is, not copied, so later changes on either side are
    	// shared.
    	keyValuePairs = ht==null? new Hashtable<String,String>():ht;
    }

    /**
     * Each key and value is cast to String; a null key or value makes Hashtable.put throw
     * NullPointerException.
     */
    public MDNSTxtField( HashMap hm ) {
    	keyValuePairs = new Hashtable<String,String>();
    	for(Object key: hm.keySet()){
    		Object val = hm.get(key);
    		keyValuePairs.put((String)key, (String)val);
    	}
    }

    public MDNSTxtField(String mDNSTextField) throws InitializationException {
        this.mDNSTextField = mDNSTextField.trim();
        init();
    }

    public MDNSTxtField(byte[] mDNSTextFieldBytes) throws InitializationException {
        // Bytes are decoded with the platform default charset.
        mDNSTextField = new String(mDNSTextFieldBytes).trim();
        init();
    }

    public void addPair( String key, String value){
    	this.keyValuePairs.put(key, value);
    }
    
    private void init() throws InitializationException {

    	keyValuePairs = new Hashtable<String,String>();

        /* This Field was not specified, so move along, also catches NPE for mDNSTextField */
        if (mDNSTextField == null || mDNSTextField.equals("")) {
            return;
        }

        // Splitting on "=" gives key, then for each middle piece "previous value + space + next
        // key", then the last value; a string of only "=" characters splits to nothing.
        String[] splitTxtField = mDNSTextField.split("=");
        if (splitTxtField.length == 0) {
            throw new InitializationException("Empty String");
        }
        // Text with no "=" at all splits to one piece and is rejected.
        if (splitTxtField.length < 2) {
            throw new InitializationException("Key with no value");
        }

        int restToSplit = splitTxtField.length - 2;
        // One slot for the first key, one for the last value, and a value plus a key for each
        // middle piece.
        String[] keyVals = new String[2 + (restToSplit * 2)];

        /* Each Element of keyVals is [val] [key] [val] [key] etc */
        /* Prefill with the first and last (only Value and only Key) */
        keyVals[0] = splitTxtField[0];
        keyVals[keyVals.length-1] = splitTxtField[splitTxtField.length-1];

        int k = 1;

        /* Take each TxtField and Split it by Key=Value, generally this works, but not with spaces */
        for (int i = 0; i < restToSplit; i++) {

            // For "a=1 b=2" the pieces are "a", "1 b", "2": restToSplit is 1 and this piece is "1
            // b".
            String currentTxt = splitTxtField[i + 1].trim();

            /* Find the last space */
            int keyPos = currentTxt.lastIndexOf(" ");

            if (keyPos == -1) { keyPos = currentTxt.lastIndexOf("\n"); }  //on OSX and Linux New Line
            // With no space or newline the whole piece becomes the key and the value before it is
            // empty.
            if (keyPos == -1) { keyPos = 0; }

            // Cutting at the last space lets values hold spaces: "the cold wind blows doors" gives
            // value "the cold wind blows" and key "doors".
            String key = currentTxt.substring(keyPos).trim();
            String value = currentTxt.substring(0, keyPos).trim();

            /* First Field in next Key is Value */
            keyVals[k] = value;

            /* Next Field is Last Key in this Field */
            keyVals[k + 1] = key;

            k += 2;
        }

        /* Walk through Array sending keys to value */
        for (int i = 0; i < keyVals.length; i += 2) {

            // Keys sit at even slots and their values right after, so "a=1 b=2" yields a=1 and
            // b=2.
            String key = keyVals[i];
            String value = keyVals[i + 1];

            // Strips the opening quote or bracket of forms like "(when=...)".
            if (key.startsWith("\"") || key.startsWith("(")) {
                key = key.substring(1);
            }

            key = key.trim();

            if (key == null || key.length() == 0) {
                throw new InitializationException("Key at position " + i/2 + " not defined");
            }

            // The comma goes first, so "sally)," from the bracketed form loses "," and then ")",
            // leaving "sally".
            if (value.endsWith(",")) {
                value = value.substring(0, value.length()-1);
            }

            if (value.endsWith("\"") || value.endsWith(")")) {
                value = value.substring(0, value.length()-1);
            }

            value = value.trim();

            keyValuePairs.put(key, value);
        }

    }
    
    /**
     * Copies the pairs into a new HashMap, so changes to the result do not reach this object.
     */
    public Map<String,String> getMap(){
    	Map<String,String> props = new HashMap<String,String>();
    	Enumeration args = keyValuePairs.keys();
        while (args.hasMoreElements()) {
            String arg = (String)args.nextElement();
            String val = keyValuePairs.get(arg);
            props.put(arg, val);
        }
        return props;
    }

    public int getMessageLevelID() {
        if (keyValuePairs != null) {
            String id = keyValuePairs.get(INFO_CMD);
            if (id != null) {
                // A non-numeric PSID value makes parseInt throw NumberFormatException; -1 means no
                // PSID was present.
                return Integer.parseInt(id);
            }
        }
        return -1;
    }

    public String toString() {
        if (keyValuePairs.size() == 0) {
            // With no pairs this returns the raw text, which is null unless a String or byte[]
            // constructor was used.
            return mDNSTextField;
        }

        StringBuffer allargs = new StringBuffer();
        Enumeration args = keyValuePairs.keys();

        // Pairs come out in Hashtable enumeration order, not the order they were added or parsed.
        while (args.hasMoreElements()) {
            String arg = (String)args.nextElement();
            if(arg.equals(INFO_CMD)){
            	continue;
            }
            String val = keyValuePairs.get(arg);
            if (allargs.length() > 0) {
                allargs.append(", ");
            }
            allargs.append(arg);
            allargs.append("=");
            allargs.append(val);
        }

        String all = allargs.toString().trim();
        if (all.equals("")) {
        	// Reached when PSID is the only key.
        	all = "None Specified...";
        }
        return all;
    }
    /**
     * Unlike toString, this lists PSID too and returns an empty "<ul></ul>" rather than a
     * placeholder when only PSID exists.
     */
    public String toHTMLString() {
        if (keyValuePairs.size() == 0) {
            return mDNSTextField;
        }

        StringBuffer allargs = new StringBuffer();
        Enumeration args = keyValuePairs.keys();
        allargs.append( "<ul>" );
        while (args.hasMoreElements()) {
            String arg = (String)args.nextElement();
            String val = keyValuePairs.get(arg);
            allargs.append( "<li>" );
            allargs.append(arg);
            allargs.append("=");
            allargs.append(val);
            allargs.append( "</li>" );
        }
        allargs.append( "</ul>" );

        return allargs.toString().trim();
    }

    public Hashtable<String,String> getHashtable() {
        // The live table is returned, so edits through it change this object.
        return keyValuePairs;
    }

    public String getValueFor(String key) {
        return keyValuePairs.get(key);
    }

    public String getTxtField() {
        return toString();
    }
    
    public byte[] getTxtFieldAsBytes() {
        String all = toString();
        // Null only when there are no pairs and no raw text.
        return all == null ? null : all.getBytes();
    }
    
    public static void main(String args[]) {
        // Three layouts the parser accepts: quoted pairs, bracketed pairs split by commas, and
        // bare pairs split by spaces.
        String toparse = "\"harry=sally\" \"when=the cold wind blows\" \"doors=band that wrote people are strange\"";
        String toparse2 = "(harry=sally), (when=the cold wind blows), (doors=band that wrote people are strange)";
        String toparse3 = "harry=sally when=the cold wind blows doors=band that wrote people are strange";
        MDNSTxtField parser;
		try {
			parser = new MDNSTxtField(toparse);
			System.out.println( parser.toString() );
			
			parser = new MDNSTxtField(toparse2);
			System.out.println( parser.toString() );
			
			parser = new MDNSTxtField(toparse3);
			System.out.println( parser.toString() );
			
		} catch (InitializationException e) {
			e.printStackTrace();
		}
    }
    
}
