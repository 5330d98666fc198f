/*
 * A tree node named either by a plain string in data or by a LeafNode, with an optional open or
 * closed state, an Attribute and child nodes. Nodes link into a tree through addChildNode and
 * JsTree.addNode.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload.json;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "node")
public class Node {
		
	@XmlTransient
	static public enum State {
		open,
		closed,
	}
	
	public String data = null;
	/**
	 * Each constructor sets at most one of data and leafNode, and JAXB writes both under the
	 * element name data.
	 */
	@XmlElement(name="data")
	public LeafNode leafNode = null;
	public ArrayList<Node> children = null;
	public State state = null;
	public Attribute attr = null;
	
	public Node() { }
	
	public Node(LeafNode leafNode) {
		this.leafNode = leafNode;
	}
	
	public Node(String data) {
		this.data = data;
		children = new ArrayList<Node>();
	}
	
	public Node(String data, State state, Attribute attr) {
		this.data = data;
		this.state = state;
		this.attr = attr;
		children = new ArrayList<Node>();
	}
	
	public void setData(String title) {
		this.data = title;
	}
	
	public void setAttr(Attribute attr) {
		this.attr = attr;
	}
	
	public void setState(State state) {
		this.state = state;
	}
	
	/**
	 * children exists only after a String constructor; on nodes built any other way this throws
	 * NullPointerException.
	 */
	public void addChildNode(Node node) {
		children.add(node);
	}
	
}
