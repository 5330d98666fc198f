/*
 * Wraps a map from a string key to an OrderedListItems value for REST output; put replaces any
 * entry already stored under the same key, and size counts keys.
 */
package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * REST Object representing an ordered list of advertisements.
 * 
 */
@XmlRootElement
public class OrderedServiceList {
  
  public HashMap<String, OrderedListItems> servicelist = new HashMap<String, OrderedListItems>();
  
  public void put(String key, OrderedListItems list) {
    this.servicelist.put(key, list);
  }

  public int size() {

    return this.servicelist.size();
  }

}
