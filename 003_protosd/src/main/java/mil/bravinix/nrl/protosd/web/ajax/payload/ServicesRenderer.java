/*
 * Turns the service cache's grouped listing into either a JsTree for the tree view or an HTML
 * fragment, filtering by a search substring. toJsTree keeps a group when its key contains the
 * search text, or when one of its services' text does; in that case it attaches services from the
 * first match onward. getHTMLList filters on group keys only, lists groups in reverse order, and
 * escapes text before putting it into markup.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache.RenderOption;
import mil.bravinix.nrl.protosd.util.AlphaNumString;
import mil.bravinix.nrl.protosd.web.ajax.payload.json.Attribute;
import mil.bravinix.nrl.protosd.web.ajax.payload.json.JsTree;
import mil.bravinix.nrl.protosd.web.ajax.payload.json.LeafNode;
import mil.bravinix.nrl.protosd.web.ajax.payload.json.Node;
import mil.bravinix.nrl.protosd.web.ajax.payload.json.Node.State;

public class ServicesRenderer 
{
	public static String EMPTY_LIST = "No Services Found !";
	/** Logger for this class. */
    private static final Logger logger =
        Logger.getLogger(ServicesRenderer.class.getName());
    
    public static JsTree toJsTree(String searchString, ServiceCache cache, RenderOption renderOption, boolean sort, boolean open)
    {
        // A null search becomes empty, and every string contains the empty string, so every group
        // and service passes the filters.
        if (searchString == null)
        {
            searchString = "";
        }
        LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> servicesList = cache.getStructuredList(sort, renderOption);
        JsTree tree = new JsTree();

        logger.finest("Searching for elements containing " + searchString);
        
        Set serviceset = servicesList.keySet();
        List<AlphaNumString> servicelist = new ArrayList<AlphaNumString>(serviceset);

        for (AlphaNumString key : servicelist)
        {
            // nodeOK means the group node has been added to the tree; it stays true only if the
            // group key itself matches.
            boolean nodeOK = true;
            List serviceNode = servicesList.get(key);
            if (searchString != null
                && !key.getString().contains(searchString))
            {
                nodeOK = false;
            }

            // The group node is built before filtering so services can attach to it. It joins the
            // tree now if the key matched, or else at the first matching service.
            Node serviceTypeTreeNode = new Node(key.getString());
            if (open)
            {
                serviceTypeTreeNode.setState(State.open);
            }
            else
            {
                serviceTypeTreeNode.setState(State.closed);
            }
            if (nodeOK)
            {
                tree.addNode(serviceTypeTreeNode);
            }
            for (Object service : serviceNode)
            {
                ServiceInfoEndpoint info = (ServiceInfoEndpoint) service;
                // Once a group is in the tree, every later service is shown, matching or not. With
                // search "printer" and services A, printer1, B under a key that does not match, A
                // is skipped, printer1 adds the group, and B is added too.
                if (!service.toString().contains(searchString)
                    && !nodeOK)
                {
                    continue;
                }
                
                if (!nodeOK)
                {
                    tree.addNode(serviceTypeTreeNode);
                    nodeOK = true;
                }

                Attribute attr = null;
                // Each service becomes a node labelled with its name-and-address summary, with one
                // leaf child that holds its TXT field text.
                Node serviceDetails = new Node(info.getNameAndAddressSummary());
                if (attr != null)
                {
                    serviceDetails.setAttr(attr);
                }
                serviceTypeTreeNode.addChildNode(serviceDetails);

                LeafNode child = new LeafNode(info.getTxtField().toString(), attr);
                serviceDetails.addChildNode(new Node(child));
            }
        }
        return tree;
    }

    public static String getHTMLList(String searchString, ServiceCache cache, RenderOption renderOption, boolean sort)
    {
        StringBuffer serverList = new StringBuffer();
        LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> serviceList = cache.getStructuredList(sort, renderOption);
          
        boolean searching = false;
        boolean typeOK = false;
        // Unlike toJsTree, only a non-empty search string filters here, and it is matched against
        // group keys only, not against services.
        if (!(searchString == null || searchString.equals("")))
        {
            searching = true;    
        }
        Set serviceset = serviceList.keySet();
        List servicelist = new ArrayList(serviceset);
        // Groups are listed in the reverse of the cache's order.
        Collections.reverse(servicelist);
        for (Object host : servicelist)
        {
            AlphaNumString key = (AlphaNumString) host;
            logger.finest("Retrieving Key is: " + key);
            List serviceNode = serviceList.get(key);
            typeOK = true;
            if (searching)
            {
                if (!key.getString().contains(searchString))
                {
                    typeOK = false;
                }
            }
            if (typeOK)
            {
                String url = "";
                // Keys and summaries are escaped because they go straight into HTML markup.
                serverList.append("<b>" + escapeHtml(String.valueOf(key)) + "</b>" );
                serverList.append("<ol>");
                for (Object service : serviceNode)
                {
                    ServiceInfoEndpoint info = (ServiceInfoEndpoint) service;
                    serverList.append(escapeHtml(String.valueOf(info.getNameAndAddressSummary())) + " (<a href=" + url + "> View Service Details)</a><br>\n");
                }
                serverList.append("</ol>");
            }
        }
        return serverList.toString();
    }

    /**
     * Escapes the five HTML-significant characters; for example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. Null text throws.
     */
    private static String escapeHtml(String text)
    {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
