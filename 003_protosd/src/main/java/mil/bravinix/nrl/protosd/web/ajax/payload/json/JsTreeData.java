/*
 * Holds the top-level node list; addNode appends, so insertion order and duplicates are kept.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload.json;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JsTreeData { // "data"
	
	public ArrayList<Node> data = new ArrayList<Node>();
	
	public void addNode(Node node) {
		data.add(node);
	}
	
}
