package mil.bravinix.nrl.protosd.web.ajax.payload.json;

/**
 * Builds sample trees for trying out the JSON output by hand; each method adds to the same tree,
 * so running several merges their nodes.
 */
public class TestJSTree {
	
	JsTree tree = new JsTree();
	
	public void simpleTest() {
	
		/*
		 * Here's an example of how we can use an "Advanced" Node
		 */
		Attribute attr = new Attribute("#");
		// A string node is given an empty child list, so it can take children later.
		Node node1 = new Node("A Node");
		node1.state = Node.State.closed;
		tree.addNode(node1);
		
		LeafNode leaf = new LeafNode("lonf format demo", attr); 
		// Built from a leaf, this node has no child list and no state.
		Node node2 = new Node(leaf);
		Attribute aaa = new Attribute();
		aaa.id = "li.node.id3";
		node2.attr  = aaa;
		tree.addNode(node2);		
		
		
	}
	
	/**
	 * Nests three levels: node1, then node1a, then the closed leaf node1aa. Only node1 is added to
	 * the tree; the others come along as its children.
	 */
	public void recurseTest() {
		
		// Parent Node
		Node node1 = new Node("A Node");
		node1.state = Node.State.open;
		
		// Level-one Node
		Node node1a = new Node("Another");
		node1a.state = Node.State.open;
		node1.addChildNode(node1a);
		
		// Child Node
		Node node1aa = new Node(new LeafNode("Title", new Attribute("wwwloc")));
		node1aa.state = Node.State.closed;
		node1a.addChildNode(node1aa);
		
		tree.addNode(node1);
		
	}
	
	public void complexTest() {
		
		/*
		 *  Parent node(s) a.k.a service type
		 */
		Attribute attr = new Attribute("http://www.google.com");
		// firstType is left with no state, unlike secondType, which is set to closed.
		Node firstType = new Node("_normapp._udp");
		
		/*
		 * Second Level Nodes
		 */
		Node serviceDetails1 = new Node("AlphasSync,_normapp._udp,manet/224.6.7.5/8888");
		Node serviceDetails2 = new Node("BravosSync,_normapp._udp,manet/224.6.7.6/8888");
		Node serviceDetails3 = new Node("CharliesSync,_normapp._udp,manet/224.6.7.7/8888");
		Node serviceDetails4 = new Node("DeltasSync,_normapp._udp,manet/224.6.7.8/8888");
		firstType.addChildNode(serviceDetails1);
		firstType.addChildNode(serviceDetails2);
		firstType.addChildNode(serviceDetails3);
		firstType.addChildNode(serviceDetails4);
		
		// One LeafNode instance is shared by several parent nodes, so it is written out once under
		// each of them.
		LeafNode data = new LeafNode("Connect To Service...", attr);
		// leaf nodes provides more functionality, such as jquery ajax calls
			
		/*
		 * Child nodes
		 */
		// TODO get rid of node types (only leaf and non-leaf)		
		serviceDetails1.addChildNode(new Node("Hello"));
		serviceDetails2.addChildNode(new Node(data));
		serviceDetails3.addChildNode(new Node(data));
		serviceDetails4.addChildNode(new Node(data));
		
		/*
		 * And... the second node at the parent level
		 */
		Node secondType = new Node("_normchat._udp");
		secondType.setState(Node.State.closed);
		Node serviceDetails5 = new Node("Alphaschat,_normapp._udp,manet/224.6.7.5/8888");
		Node serviceDetails6 = new Node("Bravoschat,_normapp._udp,manet/224.6.7.5/8888");
		secondType.addChildNode(serviceDetails5);
		secondType.addChildNode(serviceDetails6);
		serviceDetails5.addChildNode(new Node(data));
		serviceDetails6.addChildNode(new Node(data));
		
		/*
		 * Finally adding it all to the tree
		 */
		tree.addNode(firstType);
		tree.addNode(secondType);
		
	}
	
	public JsTree getTree() {
		return this.tree;
	}
	
	/*
	 * Testing
	 */
	public static void main(String[] args) {
		
		// Only recurseTest runs here, so the printed JSON holds a single top-level node.
		TestJSTree tree = new TestJSTree();
		tree.recurseTest();
		System.out.println(tree.getTree().doSerializeJSON());
		
	}

}
