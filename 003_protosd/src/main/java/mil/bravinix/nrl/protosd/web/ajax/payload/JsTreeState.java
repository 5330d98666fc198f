/*
 * Holds the shared options and long-poll bookkeeping for the service tree. The lock, condition,
 * blocked flag and latest tree are marked transient, so only view, search, sort and open are
 * serialized.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import mil.bravinix.nrl.protosd.servicecache.ServiceCache.RenderOption;
import mil.bravinix.nrl.protosd.web.ajax.payload.json.JsTree;

@XmlRootElement
public class JsTreeState
{
    /**
     * True while a request is waiting on waitForDataChange, so change notifications know there is
     * a waiter to wake.
     */
    @XmlTransient
    public boolean blocked = false;
    @XmlTransient
    public final Lock lock = new ReentrantLock();
    /** lock condition for long-poll */
    @XmlTransient
    public final Condition waitForDataChange = lock.newCondition();
    /** Latest content */
    @XmlTransient
    public JsTree latestTree;
    /**
     * Defaults are host view, no search, sorted and expanded.
     */
    @XmlElement(name = "view", required = true)
    public RenderOption renderOption = RenderOption.HOST;
    @XmlElement(name = "search", required = true)
    public String searchString = null;
    @XmlElement(name = "sort", required = true)
    public boolean sort = true;
    @XmlElement(name = "open", required = true)
    public boolean open = true;
}
