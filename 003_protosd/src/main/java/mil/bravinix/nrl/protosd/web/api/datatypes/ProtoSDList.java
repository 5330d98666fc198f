/*
 * Snapshots the registered ProtoSD instances at construction into a list of their basic details
 * for REST output.
 */
package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;

/**
 *  REST object for basic metadata about a list of ProtoSD instances.
 *  
 * 
 */
@XmlRootElement
public class ProtoSDList {

  public ArrayList<ProtoSDInstanceInfo> proto_sd_instances = new ArrayList<ProtoSDInstanceInfo>();
  
  public ProtoSDList() {
    
    ProtoSD[] protoSDs = ProtoSDInstances.getInstances();
    
    for (ProtoSD protoSD : protoSDs) {
      // Each entry copies the name, numeric id and operating mode right away, so later changes to
      // an instance do not appear in this list.
      proto_sd_instances.add(new ProtoSDInstanceInfo(protoSD));
    }  
    
  }

}
