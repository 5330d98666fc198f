package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;

/**
 * REST object for detailed metadata about a list of ProtoSD Instances including
 * the ProtoSD parameters.
 * 
 * 
 */
@XmlRootElement
public class ProtoSDDetailedList {
  
  public ArrayList<ProtoSDInstance> proto_sd_instances = new ArrayList<ProtoSDInstance>();
  
  /**
   * Takes a snapshot of every registered instance at construction. Later changes do not show, and
   * no instances gives an empty list.
   */
  public ProtoSDDetailedList() {
    
    ProtoSD[] protoSDs = ProtoSDInstances.getInstances();
    
    for (ProtoSD protoSD : protoSDs) {
      proto_sd_instances.add(new ProtoSDInstance(protoSD));

    }
    
  }
  
}
