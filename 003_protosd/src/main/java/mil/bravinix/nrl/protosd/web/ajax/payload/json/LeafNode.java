/*
 * A titled entry with an Attribute, which also inherits the node list from JsTreeData.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LeafNode extends JsTreeData{
	
	public String title;
	public Attribute attr;
	
	public LeafNode(String title, Attribute attr) {
		this.title = title;
		this.attr = attr;
	}
	
	public LeafNode() { }
	
}
