package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The playlist entries of one service type, in the order they were added.
 */
@XmlRootElement
public class OrderedListItems {

	@XmlElement(name = "item")
	public ArrayList<String> items = new ArrayList<String>();

	public void add(String item) {
		items.add(item);
	}

	public int size() {
		return items.size();
	}
}
