/*
 * Builds two views of the host's network interfaces once, when the class loads: a JAXB list of
 * name and first-IP pairs, and an HTML select element in which the active interface is
 * preselected. All state is static, so every instance serializes the same snapshot taken at class
 * initialization, and interfaces that appear later do not show up.
 */
package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.config.ActiveNetworkInterface;
import mil.bravinix.nrl.protosd.config.InterfaceInfo;

/**
 * Rest object for getting the list of valid Network Interfaces found on a particular
 * host machine.
 * 
 * 
 */
@XmlRootElement
public class NetworkInterfaces {

  /**
   * Scratch buffer used only by the static initializer to assemble htmlOptions.
   */
  private static StringBuffer htmlbuf = new StringBuffer();

  @XmlElement(name = "Interface_List", required = false)
  public static List<NetworkInterface> networkInterfaces = new ArrayList<NetworkInterface>();
  
  /** Interfaces as an HTML select element. */
  @XmlElement(name = "Interfaces_As_HTML_LIST", required = false)
  public static String htmlOptions;
  

  static {
    htmlbuf.append("<select id=\"Network_Interface\" style=\"width: 200px;\" name=\"Network_Interface\">");

    try {

      String activeAddress = ActiveNetworkInterface.getActiveInterfaceName();
      
      List<InterfaceInfo> netinterfaces = ActiveNetworkInterface.getNetworkInterfaces();

      for (InterfaceInfo info : netinterfaces) {

        // Objects.equals tolerates null on either side; an interface whose name matches gets the
        // selected attribute.
        if (Objects.equals(info.displayName, activeAddress)) {
          htmlbuf.append("<option selected=\"selected\" value=\"" + info.displayName + "\">" + info.displayName + "</option>");
        } else {
          htmlbuf.append("<option value=\"" + info.displayName + "\">" + info.displayName + "</option>");
        }

        networkInterfaces.add(new NetworkInterface(info.displayName,
            info.getFirstIPAddress()));
        
      }

    } catch (IOException e) {
      // An IOException ends the loop early, but the select is still closed below, so htmlOptions
      // holds whatever options were added before the failure.
      e.printStackTrace();

    }
    
    htmlbuf.append("</select>");
    
    htmlOptions = htmlbuf.toString();
  }

  

}
