/*
 * Builds a tree description of Node objects held in a JsTreeData, with the plugin names json_data
 * and themes and the classic theme set at construction. It turns the whole object into a JSON
 * string through Jersey's JAXB-based JSON marshaller.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload.json;

import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONMarshaller;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JsTree {
	
	public JsTreeData json_data;
	public ArrayList<String> plugins = new ArrayList<String>();
	public Themes themes;
		
	public JsTree() {
		plugins.add("json_data");
		plugins.add("themes");
		this.json_data = new JsTreeData();
		this.themes = new Themes(Themes.CLASSIC);
	}

	public void addNode(Node node) {
		json_data.addNode(node);
	}
	
	/**
	 * Builds a new JAXB context on every call; on JAXBException it prints the stack trace and
	 * returns null instead of throwing.
	 */
	public String doSerializeJSON() {
		JSONJAXBContext json = null;
		try {
			json = new JSONJAXBContext(JsTree.class);
			JSONMarshaller jsonMarshaller = json.createJSONMarshaller();
			StringWriter s = new StringWriter();
			jsonMarshaller.marshallToJSON(this, s);
			return s.toString();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
