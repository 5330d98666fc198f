package mil.bravinix.nrl.protosd.web.ajax;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache.RenderOption;
import mil.bravinix.nrl.protosd.servicecache.ServiceListChangedListener;
import mil.bravinix.nrl.protosd.web.ajax.payload.JsTreeState;
import mil.bravinix.nrl.protosd.web.ajax.payload.ServicesRenderer;
import mil.bravinix.nrl.protosd.web.ajax.payload.json.JsTree;
import mil.bravinix.nrl.protosd.web.ajax.payload.json.TestJSTree;

/**
 * Serves the service tree for jsTree. The options, the one-shot fetch and the long-poll fetch all
 * share one JsTreeState.
 */
@Path("/ajax/jstree")
public class JsTreeResource implements ServiceListChangedListener
{
    private static final String JSTREE_STATE_ID = "JSTreeState";
    /**
     * The instance is captured once, at class load. A later switch of the current ProtoSD instance
     * is not followed here.
     */
    private static ProtoSD protosd = ProtoSDInstances.getCurrentProtoSD();
    // singleton long-lived state instance
    private static JsTreeState state;
    /**
     * The state is stored in the ProtoSD instance, so options and the last tree outlive the
     * per-request resource objects. It is created and registered only when absent.
     */
    static 
    {
        state = (JsTreeState) protosd.getFromState(JSTREE_STATE_ID);
        if (state == null)
        {
            state = new JsTreeState();
            protosd.addToState(JSTREE_STATE_ID, state);
        }
    }

    /**
     * setOptions sets the rendering options for the JS Tree of services
     * @param - formParams Form Params type from JAXRS
     * @return void
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/options")
    public void setOptions(MultivaluedMap<String, String> formParams)
    {
        // valueOf throws when "view" is missing or is not a RenderOption constant name. In that
        // case no other option changes.
        state.renderOption = RenderOption.valueOf(formParams.getFirst("view"));
        state.searchString = formParams.getFirst("search");
        String sortOption = formParams.getFirst("sort");
        // Only the presence of "sort" and "open" matters. Any value, even empty, turns the flag
        // on, and absence turns it off.
        if (sortOption == null)
        {
            state.sort = false;
        }
        else
        {
            state.sort = true;
        }
        String openOption = formParams.getFirst("open");
        if (openOption == null)
        {
            state.open = false;
        }
        else
        {
            state.open = true;
        }
        printOptions();
    }

    /**
     * getOptions returns the current rendering options for the JS Tree of services
     * @return JsTreeState the current options
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/options")
    public JsTreeState getOptions()
    {
        return state;
    }

    /**
     * printOptions prints the current values for the rendering
     * @return void
     */
    private void printOptions()
    {
        System.out.println("Current Web Interface Options are: Render Option: " + 
            state.renderOption + ", Sort: " + state.sort + ", Open: " + state.open);
    }

    /**
     * getServiceData produces a JS Tree Object mapping the Service Cache and using
     * the current rendering options set by the user
     * @return JsTree Returns the tree of services
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/async")
    public JsTree getServiceData() 
    {
        printOptions();
        protosd.getServiceCache().getServiceInfoList();

        // call the core renderer class
        JsTree tree = null;
        // If rendering fails, the trace is printed and null is both stored as latestTree and
        // returned.
        try
        {
            tree = ServicesRenderer.toJsTree(state.searchString, protosd.getServiceCache(), state.renderOption, state.sort, state.open);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

        state.latestTree = tree;
        return tree;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sync")
    public JsTree getServiceDataSync() 
    {
        // Long poll. The tree is rendered before any wait, and that pre-wait tree is the one
        // returned.
        JsTree tree = ServicesRenderer.toJsTree(state.searchString, protosd.getServiceCache(), state.renderOption, state.sort, state.open);
        // use tree identity to track changes
        state.lock.lock();
        try
        {
            // The check uses object identity, not content. The request blocks only when this
            // render is the very object last handed out.
            if (state.latestTree == tree)
            {
                protosd.getServiceCache().addServicesChangedListener(this);
                // this will be released from the listener at another time
                state.blocked = true;
                // While waiting, the lock is released and then reacquired before returning.
                // Interrupts do not end the wait; only release() or search() signal it.
                state.waitForDataChange.awaitUninterruptibly();
                protosd.getServiceCache().removeServicesChangedListener(this);
            }
            // Cleared on every path so that serviceListChanged stops signalling once no request
            // waits.
            state.blocked = false;
            state.latestTree = tree;
        }
        finally
        {
            state.lock.unlock();
        }

        return tree;
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/search")
    public void search(MultivaluedMap<String, String> formParams)
    {
        String searchTerm = formParams.getFirst("searchString");
        state.searchString = searchTerm;
        // signalAll requires holding the lock. It wakes every waiting /sync request.
        state.lock.lock();
        try
        {   
            state.waitForDataChange.signalAll();
        }
        finally
        {
            state.lock.unlock();
        }
    }

    @Override
    public void serviceListChanged(ServiceCache serviceCache)
    {
        // if async blocked wake up and service more data...
        if (state.blocked)
        {
            // Changes that arrive while no /sync request is blocked are not kept for later.
            release();
        }
    }
    
    /**
     * signalAll must be called with state.lock held, or it throws IllegalMonitorStateException.
     */
    public synchronized void release() 
    {
    	System.out.println("Service change detected in Async JSON Tree resource....");
		state.lock.lock();
		try
		{   
			state.waitForDataChange.signalAll();
		}
		finally
		{
			state.lock.unlock();
		}
    }

    /**
     * getTestServicesData produces a JS Tree Object used for testing purposes
     * @return JsTree 
     */
    public JsTree getTestServicesData() 
    {
        // Normal JSON format
        TestJSTree testJSTree = new TestJSTree();
        testJSTree.complexTest();
        JsTree tree = testJSTree.getTree();

        System.out.println("Tree data ..." + tree.doSerializeJSON());
        return tree;
    }
}
