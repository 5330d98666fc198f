/*
 * Answers GET requests for published services whose TXT keywords or GPS coordinates match a
 * JSONPath expression. handle_get decodes the query string and keeps the text after its first '=',
 * then query_services scans every endpoint in the ProtoSD service cache, running the expression
 * against the keywords value and, if that does not match, against the gps-coordinates value.
 * jsonpath_match performs each test by loading two JavaScript libraries from external storage and
 * evaluating them in Rhino. The reply is a JSON object whose ServiceInfoEndpoint array holds one
 * JSON string per match, plus an Error field.
 */
package edu.rendanor.android.discovery;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;

import org.json.JSONObject;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

public class ServiceQuery extends ServerResource {
	
	/**
	 * Set by doInit from the Router context attribute that AndroidWebServer stores; every query
	 * reads this instance's cache.
	 */
	public ProtoSD protosd;
	
	private static String SNS_TXT_METADATA = 			"metadata";
	private static String SNS_TXT_GPS = 				"gps-coordinates";
	private static String SNS_TXT_MAGNETLINK = 			"magnetLink";
	private static String SNS_TXT_KEYWORDS = 			"keywords";
	private static String SNS_TXT_ONTOLOGY = 			"ontology";	
    private static String SNS_TOPIC = 					"topic";    
    private static String SNS_MIME = 					"mime";   
    private static String SNS_TIMESTAMP = 				"timestamp";    
    private static String SNS_FILE = 					"file";    
    private static String SNS_FILENAME = 				"filename";    
    private static String SNS_MAGNET = 					"magnet";    
    private static String SNS_LATITUDE = 				"latitude";    
    private static String SNS_LONGITUDE = 				"longitude";    
    private static String SNS_AUTHOR = 					"author";    
    private static String SNS_KEYWORDS = 				"keywords";
	
	public void doInit()
	{
		this.protosd = (ProtoSD) getContext().getAttributes().get("protosd");
	}
	
	@Get("json|xml")
	public Representation handle_get(Representation request) throws UnsupportedEncodingException
	{
		// Decoding happens before the split, and the limit of 2 keeps any later '=' inside the
		// query: jsonpath=%24%5B%3F(%40.a%3D%3D1)%5D decodes to jsonpath=$[?(@.a==1)], and
		// params[1] is $[?(@.a==1)].
		String json_path = (String)getRequestAttributes().get("JsonPath");	
		String jsonpath = URLDecoder.decode(json_path, "UTF-8");
		System.out.println("Jsonpath: " + jsonpath);
		String[] params = jsonpath.split("=", 2);
		// A query string with no '=' splits into a single element and is answered with 400.
		if (params.length < 2) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "expected jsonpath=<query>");
		}
		jsonpath = params[1];
		System.out.println("Jsonpath query decoded: " + jsonpath);
		LinkedHashMap<String, Object> response = query_services(jsonpath);
		// Error is always present in the reply, while ServiceInfoEndpoint appears only when
		// something matched.
		return new StringRepresentation(new JSONObject(response).toString(), MediaType.APPLICATION_JSON);		
	}
	
	private LinkedHashMap<String, Object> query_services(String jsonpath)
	{
		// The cache is read once into an array, and the loop runs over that array only.
		ServiceCache serviceCache = protosd.getServiceCache();
		ServiceInfoEndpoint[] allservices = serviceCache.getServiceInfoList();
		System.out.println("All Services in Cache: " + allservices);
		ServiceInfoMetadataList servicelist = new ServiceInfoMetadataList();
		Exception error = null;
		//Compare the text field records to find a match.
		for (ServiceInfoEndpoint info : allservices)
		{
			MDNSTxtField txt = info.getTxtField();
			Hashtable hashtable = txt.getHashtable();
			// Services without a TXT map, or with neither a keywords nor a gps-coordinates entry,
			// are skipped without running the script.
			if (hashtable != null)
			{
				// Locate the key element
				String snsString = (String) hashtable.get(SNS_TXT_KEYWORDS);
				if (snsString != null || hashtable.get(SNS_TXT_GPS) != null) 
				{
					try
					{
						// When keywords is absent, match is set to "false" directly so the GPS
						// branch runs; any result other than the exact string "false" counts as a
						// match.
						String match = snsString == null ? "false" : jsonpath_match(jsonpath, snsString);
						System.out.println("Match Keywords: " + match);
						if (!match.equals("false"))
						{
							servicelist.addService(new ServiceInfoEndpointMetadata(info));
						}
						else
						{
							// This branch can run when keywords existed but did not match, so
							// gps-coordinates may be null here; the script then receives null as
							// haystackJson.
							String values = (String)hashtable.get(SNS_TXT_GPS);
							match = jsonpath_match(jsonpath, values);
							System.out.println("Match GPS: " + match);
							if (!match.equals("false"))
							{
								servicelist.addService(new ServiceInfoEndpointMetadata(info));
							}
						}
					}
					catch (Exception se)
					{
						error = se;
					}						
				}
			}
		
		}
		
		if (error != null) 
		{
			// The full stack trace of that last exception becomes the Error text, returned
			// alongside any matches found.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			error.printStackTrace(pw);
			servicelist.error = sw.toString();
		}
		
		LinkedHashMap<String,Object> response = new LinkedHashMap<String,Object>();
		ArrayList<String> query_data = new ArrayList<String>();
		for (int i = 0; i < servicelist.serviceInfoEndpoints.size(); i++)
		{
			// This Gson honours @Expose, so the text map is left out and txt.entry carries the TXT
			// record; each match is stored as its own JSON string, so clients must parse each
			// array element a second time.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			ServiceInfoEndpointMetadata endpoint = servicelist.serviceInfoEndpoints.get(i);
			String json_data = gson.toJson(endpoint);
			query_data.add(json_data);
		}
		
		System.out.println(query_data);
		if (query_data.size() != 0)
		{		
			response.put("ServiceInfoEndpoint", query_data);
		}
		
		response.put("Error", servicelist.error);
		return response;
	}
	
	private static String jsonpath_match(String jsonPathNeedle, String haystack)
	{
		// Both script files are reread on every call, so a query over N services can read each of
		// them up to 2N times.
		File sdcard = Environment.getExternalStorageDirectory();
		String jsonPathJavascript = getContents(new File(sdcard, "sisto/protosd-files/jsonpath-0.8.0.js"));
		String jsonJavascript = getContents(new File(sdcard, "sisto/protosd-files/json.js"));
		// The needle and the haystack are handed to the script as variables, not spliced into the code
		String code = jsonJavascript + "\n" + jsonPathJavascript + "\nresult = jsonPath((haystackJson == null ? null : haystackJson.parseJSON()), jsonPathNeedle).toJSONString();\n";
		// The script's final statement assigns result, so evaluateString returns that JSON string,
		// which the caller compares with "false".
		String data = "";
		Context cx = Context.enter();
		// Level -1 makes Rhino interpret the script instead of compiling it to Java bytecode.
		cx.setOptimizationLevel(-1);
		// Scripts get no access to Java classes
		cx.setClassShutter(new ClassShutter() {
			public boolean visibleToScripts(String fullClassName) {
				return false;
			}
		});
		try
		{			
	        // Each call gets a fresh standard scope, so nothing from one service's evaluation
	        // carries over to the next.
	        Scriptable scope = cx.initStandardObjects();
	        ScriptableObject.putProperty(scope, "jsonPathNeedle", jsonPathNeedle);
	        ScriptableObject.putProperty(scope, "haystackJson", haystack);
	        Object obj = cx.evaluateString(scope, code, "jsonpath_match", 1,null);
	        data = obj.toString();       
		}	
		finally
		{
			// Pairs with Context.enter and runs even when evaluation throws.
			Context.exit();
		}
		
		return data;

	}
	
	/**
	 * Reads the file in a single readFully call into a buffer sized by available(), decoding with
	 * the platform default charset; any IOException, including a missing file, yields null.
	 */
	private static String getContents(File file)
	{
		try
		{
			FileInputStream filein = new FileInputStream(file);
			DataInputStream in = new DataInputStream(filein);
			byte[] b = new byte[in.available()];
			in.readFully(b);
			in.close();
			return new String(b);
		}
		catch(IOException e)
		{
			return null;
		}
		
	}

}
