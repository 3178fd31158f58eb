/*
 * Serves as the client-side delegate behind a CORBA object reference: it holds the reference's
 * IOR, builds outgoing requests for stubs, sends them, and turns each reply into a result stream,
 * a thrown exception or a retry. A stub calls createRequest (or request) to get a ClientRequest
 * stream, marshals into it, then calls invoke. When invoke needs the request marshalled again for
 * a new target, it stores the request in threadCache under the current thread and throws
 * RemarshalException. The stub's next createRequest on that thread takes up the stored retry count
 * and target IOR. When the ORB supplies a WLM plugin, target choice and failover go through that
 * plugin and a per-delegate IOR kept in the PI current object; otherwise the locatedIOR field and
 * the ORB's retry count and delay drive retries. Client interceptors run on every reply before it
 * is examined, and server is_a answers are cached by repository id.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate extends com.ibm.rmi.corba.ClientSubcontract implements com.ibm.CORBA.iiop.ClientSubcontract
{
    /**
     * Class name passed as the source argument of every trace and ffdc call.
     */
    private static final String CLASS = ClientDelegate.class.getName();
    /**
     * Set by setOrb; almost every method dereferences it, so setOrb must run before any request is
     * created or sent.
     */
    protected ORB orb;
    /**
     * ior is the reference given to unmarshal and is the target every plain retry restarts from.
     * locatedIOR is the current target when no WLM plugin is active; location forwards and locate
     * requests update it.
     */
    protected IOR ior, locatedIOR;
    /**
     * Tracks the MARSHAL retry in invoke(self, output): 0 means none tried yet, 1 means one
     * remarshal with old repository ids was requested, 2 means no further retry of this kind.
     */
    private int suidRetry;
    /**
     * Non-null only when the ORB supplied a plugin and its initialize call accepted this delegate;
     * nearly every method uses this test to choose between the WLM path and the plain retry path.
     */
    private WLMPlugin WLMClient = null;
    /**
     * Holds the IOR that WLM currently chose for this delegate; fetched only when the plugin
     * initializes, and read only while WLMClient is non-null.
     */
    private CurrentImpl piCurrent;
    /**
     * When true, the next request creation first sends a locate request through locate(), which
     * then clears the flag; it is set again from the ORB setting after a retryable failure unless
     * isDirect is true.
     */
    private boolean needLocateRequest = false;
    /**
     * True once a locate request showed that the located IOR is equivalent to the one asked about;
     * while true, retries schedule no new locate request.
     */
    private boolean isDirect = false;

    /**
     * Static and shared by all delegates: a repository id's position in this Vector is the index
     * stored in each delegate's isATrues and isAFalses arrays.
     */
    private static Vector isACache = new Vector();    
    /**
     * Indices into isACache that this delegate's server answered true for; only the first numTrues
     * slots are valid, and the array grows when full.
     */
    private int[] isATrues = new int [10];
    private int numTrues = 0;
    /**
     * Indices into isACache that this delegate's server answered false for; only the first
     * numFalses slots are valid.
     */
    private int[] isAFalses = new int[10];
    private int numFalses = 0;  
    /**
     * Separate locks for appending to and growing isATrues and isAFalses, so a true answer and a
     * false answer can be recorded at the same time.
     */
    private Object syncObjectTrue = new Object();
    private Object syncObjectFalse =new Object();

    /**
     * When non-null, receives the milliseconds between the start time set in createRequest and the
     * end of invoke(self, output).
     */
    private PMIPlugin pmiServer;

    /**
     * Stores a thread -> ClientRequest map
     * for requests that have to be remarshalled by this thread on this delegate.
     */
    private Hashtable threadCache=new Hashtable(1);

    /**
     * Copied from the ORB by setRetries; this is the number of retries allowed after the first
     * attempt, both when sending and when creating requests.
     */
    private int requestRetriesCount=0;
    /**
     * Pause in milliseconds before each retry, passed to Thread.sleep; zero or less means no
     * pause.
     */
    private int requestRetriesDelay=0;

    private final String traceThis = super.toString();

    // States for the request creation loop in _createRequest_WLM.

    private static final int REQUEST = 0;
    /**
     * REQUEST builds the request on the current WLM target, HANDLE_EXCEPTION asks WLM for another
     * target after a SystemException, and END leaves the loop.
     */
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;

    /**
     * Failure saved by the private createRequest when creating a request throws; it becomes the
     * cause of the TRANSIENT raised when both the target and the initial IOR fail.
     */
    private Throwable initial_Cause = null;


    /**
      * @return IOR marshalled by this delegate.
      */
    public IOR marshal() {
        return ior;
    }


    /**
      * @param ior used by this delegate as initial and located IOR.
      */
    public void unmarshal( IOR ior ){
        // Both IORs are reset so later requests aim at the new reference, and isDirect is cleared
        // so that setOrb may schedule a locate request for it.
        this.ior = ior;
        this.locatedIOR = ior;
        isDirect = false;
        if (Trc.enabled()) {
            Trc.warn("ior and locatedIOR=", (ior==null) ? null : ior.stringify(), ior, CLASS, "unmarshal:284");
        }
    }


    /**
      * @return IOR currently cached by this delegate.
      */
    public IOR getInitialIOR() {
        return this.ior;
    }

    /**
     * @return Current IOR of this delegate, which could be updated by WLM
     */
    public final IOR locatedIOR()
    {
        // With WLM active, the IOR that WLM stored for this delegate in piCurrent takes priority;
        // the locatedIOR field is used when WLM is inactive or has stored nothing.
        IOR ior = null;
        if (null != WLMClient)
        {
            ior = piCurrent.getIOR(this);
            if (Trc.enabled()) {
                Trc.warn("<piCurrent.getIOR", ior, CLASS, "locatedIOR:311");
            }
        }
        if (ior == null)
        {
            ior = this.locatedIOR;
        }
        return ior;
    }

    /**
      * Sets ORB of this ClientDelegate.
      * This should be set before invocation.
      * @param orb is ORB instance associated with this ClientDelegate
      */
    public void setOrb( com.ibm.CORBA.iiop.ORB orb ) {
        // WLM setup and locate scheduling below take place only when an IOR is already present, so
        // unmarshal should be called before setOrb.
        this.orb = orb;
        if (Trc.enabled(1)) {
            Trc.begin(Trc.FINEST, CLASS, "setOrb (ORB):336");
        }

        // With no IOR, only the PMI server and the retry settings are taken from the ORB.
        if (null != ior)
        {
            // WLM client side
            if (WLMClient == null)
            {
                // The plugin is fetched and initialized only once; a second setOrb call with
                // WLMClient already set only traces.
                WLMClient = orb.getWLMPlugin();
                if(WLMClient != null)
                {
                    if (Trc.enabled()) {
                        Trc.warn(">WLMClient.initialize", CLASS, "setOrb (ORB):350");
                    }
                    // If initialize returns false, WLMClient is cleared so the delegate uses the
                    // plain paths, and piCurrent stays unset.
                    if(WLMClient.initialize(this, ior)) {
                        piCurrent =
                            ((InterceptorManager) orb.getInterceptorManager()).getPICurrent();
                    }
                    else
                    {
                        WLMClient = null;
                    }
                    if (Trc.enabled()) {
                        Trc.warn("<WLMClient.initialize", piCurrent, CLASS, "setOrb (ORB):360");
                    }
                }
            }
            else
            {
                if (Trc.enabled()) {
                    Trc.warn("WLMClient already initialized", CLASS, "setOrb (ORB):370");
                }
            }

            // A locate request is scheduled from the ORB setting unless an earlier locate already
            // found the reference direct.
            if (! isDirect) {
                needLocateRequest = orb.getLocateRequest();
            }
        }

        pmiServer = orb.getPMIServer();

        // get request retries and delay from orb

        setRetries();
        if (Trc.enabled(1)) {
            Trc.complete(Trc.FINEST, CLASS, "setOrb (ORB):385");
        }
    }

    private final void setRetries()
    {
        // Reads both values from the ORB each time setOrb runs, so a new ORB's retry settings
        // replace the old ones.
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
    * Sends the request and processes the response. A retry is driven by:
    * <ul>
    * <li> a location forward
    * <li> a changed addressing mode
    * <li> a retryable system exception
    * <li> a ForwardRequest raised by an interceptor
    * <li> a new IOR obtained from WLM
    * </ul>
    * The request is either reinvoked on the new target with the same stream,
    * or a RemarshalException is thrown so that the stub marshals it again.
    */
    public ClientResponse invoke(com.ibm.CORBA.iiop.ClientRequest request) throws RemarshalException
    {
        // Keeps the failure from request.invoke so that intercept can report it to the
        // interceptors and then rethrow it.
        Throwable localThrowable = null;      // Throwable caught by processing
        ClientResponse response = null;
        
        ClientRequestImpl clientRequestImpl =(ClientRequestImpl) request;
        // Once set by an addressing-mode reply, every later retry in this call remarshals instead
        // of reusing the stream.
        boolean marshalDone = false;       // Set when the addressing mode changed; forces a remarshal.
        if(Trc.enabled(1))
        {
            Trc.begin(Trc.FINE, CLASS, "invoke:419");
        }
        // Each pass sends the request once; the loop ends only by returning a response, throwing
        // an exception or throwing RemarshalException, and otherwise repeats with the stream
        // resent by reInvoke.
        while (true)
        {
            // Null at the end of the pass means no retry is wanted; a non-null value is the IOR
            // that the next attempt targets.
            IOR targetIOR = null;              // new target IOR, if a retry is required
            try
            {
                try
                {                  
                    // An exception held on the request is raised here, before sending, so it
                    // follows the same interceptor and retry handling as a send failure.
                    clientRequestImpl.throwCachedException();
                    response = request.invoke();

                } catch (Throwable t)
                {
                    // Any Throwable is caught rather than passed on so that intercept can run the
                    // receive_exception chain with it; only ThreadDeath escapes at once.
                    localThrowable = t;
                    Trc.ffdc(t, CLASS, "invoke:433");

                    if (localThrowable instanceof java.lang.ThreadDeath)
                        throw (java.lang.ThreadDeath)localThrowable;
                }

                // Throw any applicable exception.
                intercept(request, response, localThrowable);

                // One-way requests have no response.
                if ( request.isOneWay() )
                {
                    // One-way requests have no reply to inspect; WLM is only told of completion
                    // with its current IOR, and null is returned.
                    if( WLMClient != null )
                    {
                        IOR wlmIOR = piCurrent.getIOR(this);
                        if (Trc.enabled()) {
                            Trc.warn(">WLMClient.postInvoke", wlmIOR, CLASS, "invoke:445");
                        }
                        WLMClient.postInvoke(this, wlmIOR);
                    }
                    if(Trc.enabled(1))
                    {
                        Trc.complete(Trc.FINE, "one-way" , CLASS, "invoke:450");
                    }
                    return null;
                }
            
                // A response was obtained.  Any client interceptors have
                // already been run.

                consumeServiceContexts(response);

                // Mark the connection once the initial request contexts
                // have been exchanged.
                if( orb.useChannelFramework() == false ) {
	                // Applies only without the channel framework. The connection is marked the
	                // first time a reply arrives that is not a forward, needs no new addressing
	                // mode and is not an unfinished system exception, on a non-bootstrap
	                // reference; once marked, later replies skip the check.
	                try {
	                    Connection connection = ((IIOPInputStream)response).getConnection();
	                    if ( (connection!=null) 
	                         && ! connection.isPostInitialRequestContexts()
	                         && !response.isLocationForward()
	                         && !((ClientResponseReader)response).isNeedsAddressingMode() 
	                         && (!response.isSystemException() 
	                             || response.getSystemException().completed==CompletionStatus.COMPLETED_YES)
	                         && !this.ior.isBootstrap()
	                       )
	                    {
	                        connection.setPostInitialRequestContexts();
	                    }
	                } catch (Throwable t)
	                {
	                	// A failure while marking the connection is only traced; the reply is
	                	// still processed.
	                	Trc.ffdc(t, CLASS, "invoke:478");

	                	if (t instanceof java.lang.ThreadDeath)
	                		throw (java.lang.ThreadDeath)t;
	                }
            	}

                // A location forward retries on the forwarded IOR. With WLM it is stored in
                // piCurrent, otherwise in locatedIOR, so later requests on this delegate also go
                // to the new location.
                if (response.isLocationForward()) {
                    targetIOR = response.getForwardedIOR();

                    if (Trc.enabled()) {
                        Trc.warn("isLocationForward to", (targetIOR == null) ? null : targetIOR.stringify(), targetIOR, CLASS, "invoke:489");
                    }

                    if(WLMClient != null)
                    {
                        if (Trc.enabled()) {
                            Trc.warn(">piCurrent.setIOR", CLASS, "invoke:493");
                        }
                        piCurrent.setIOR(this, targetIOR);
                    }
                    else{
                        locatedIOR = targetIOR;
                    }
                } else if( ((ClientResponseReader)response).isNeedsAddressingMode() ) {
                    ((IIOPInputStream)response).getConnection().setAddressingDisposition(((ClientResponseReader)response).getAddressingDisposition());
                    // The connection adopts the addressing disposition the server asked for, and
                    // the same target is retried with a forced remarshal so the request header is
                    // rebuilt.
                    marshalDone = true;   // the request has to be remarshalled with the new addressing mode.
                    targetIOR = locatedIOR();
                    if (Trc.enabled()) {
                        Trc.warn("isNeedsAddressingMode", targetIOR, CLASS, "invoke:507");
                    }
                } else {
                    // A system exception held in the reply: WLM may choose another target;
                    // otherwise a plain retry is tried; if neither applies, targetIOR stays null
                    // and the reply is returned for the caller to throw.
                    if( response.isSystemException() ) {
                        SystemException systemException= response.getSystemException();
                        if (Trc.enabled()) {
                            Trc.warn("isSystemException", systemException.toString(), CLASS, "invoke:511");
                        }
                    
                        // The plugin gets the failing IOR and the exception. A null result, or an
                        // exception from the plugin, ends the loop and returns the reply as it is.
                        if( WLMClient != null ) {
                            IOR wlmIOR = piCurrent.getIOR(this);
                            if (Trc.enabled()) {
                                Trc.warn(">WLMClient.handleRemoteException", wlmIOR, CLASS, "invoke:517");
                            }
                            try
                            {
                            	targetIOR = WLMClient.handleRemoteException(this, wlmIOR, systemException);                        
                            }
                            catch (Exception ex)
                            {
                            	if (Trc.enabled(1)) {
                            		Trc.ffdc(ex, CLASS, "invoke:525");
                            		Trc.complete(Trc.FINE, CLASS, "invoke:526");
                            	}
                            	return response;
                            }                        
                            if (Trc.enabled()) {
                                Trc.warn("<WLMClient.handleRemoteException", (targetIOR == null)? null :targetIOR.stringify(), targetIOR, CLASS, "invoke:532");
                            }
                    
                            if( targetIOR == null )
                            {
                            	if(Trc.enabled(1))
                            	{
                                	Trc.complete(Trc.FINE, CLASS, "invoke:536");
                            	}
                                return response;
                            }
                            if (Trc.enabled()) {
                                Trc.warn(">piCurrent.setIOR", targetIOR, CLASS, "invoke:540");
                            }
                            piCurrent.setIOR(this, targetIOR);
                        } else if ((request.getRetryCount() < requestRetriesCount)
                                   && exceptionIsRetryable(systemException)) {
                            // Retries always start again from the initial IOR.
                        	request.incRetryCount();
                            // Plain retry, taken only while the retry count is below
                            // requestRetriesCount and exceptionIsRetryable holds. The target goes
                            // back to the initial ior. For example, with a count of 2 the third
                            // retryable failure sees 2 < 2 false and returns the reply.
                            targetIOR = this.ior;

                            if ((this.ior != null) && (! isDirect)) {
                                needLocateRequest = orb.getLocateRequest();
                            }

                            // The delay runs on the calling thread before the retry is sent.
                            if( requestRetriesDelay > 0 )
                            {
                                if (Trc.enabled()) {
                                    Trc.warn("Sleeping: Delay("+requestRetriesDelay+")", CLASS, "invoke:558");
                                }
                                _CDSleep(requestRetriesDelay);
                            }
                        }
                    }
                }
            } catch (ForwardRequest forwardRequest)
            {
               // An interceptor raised ForwardRequest; its object is turned into an IOR for this
               // retry only, and neither locatedIOR nor piCurrent is updated.
               if(Trc.enabled()) { Trc.warn(forwardRequest.toString(), CLASS, "invoke:569");}
               targetIOR = orb.objectToIOR(forwardRequest.forward);
               if (Trc.enabled()) {
                   Trc.warn("ForwardRequest to", (targetIOR == null)? null :targetIOR.stringify(), targetIOR, CLASS, "invoke:576");
               }
            }
            catch( SystemException se )
            {
                if (Trc.enabled()) {
                    Trc.warn(se, CLASS, "invoke:580");
                }
                // A COMM_FAILURE with this minor code is retried from the initial IOR within the
                // retry count, whatever its completion status; any other SystemException goes to
                // WLM or is rethrown.
                if ((request.getRetryCount() < requestRetriesCount) 
                    && (se instanceof COMM_FAILURE) 
                    && (((COMM_FAILURE)se).minor == 1229124368))
                {
                     request.incRetryCount(); 
                     targetIOR = this.ior;
                }
                else
                {         
                  // WLM decides on the thrown exception; a null target rethrows it, otherwise the
                  // new target is stored in piCurrent and the retry follows.
                  if ( WLMClient != null )
                   {
                       IOR wlmIOR = piCurrent.getIOR(this);
                       if (Trc.enabled()) {
                           Trc.warn(">WLMClient.handleRemoteException", wlmIOR, CLASS, "invoke:592");
                       }
                       targetIOR = WLMClient.handleRemoteException(this, wlmIOR, se); 
                       if (Trc.enabled()) {
                           Trc.warn("<WLMClient.handleRemoteException",(targetIOR == null)? null :targetIOR.stringify(), targetIOR, CLASS, "invoke:598");
                       }

                       if( targetIOR == null )
                       {                        
                           throw se;
                       } 
                      piCurrent.setIOR(this, targetIOR);
                   }
                    else{
                        throw se;
                    }
                }
            }

            // No retry is needed: WLM is told the call completed on its current IOR, and the reply
            // goes back to the caller.
            if(targetIOR == null)
            {
            if( WLMClient != null )
            {
                IOR wlmIOR = piCurrent.getIOR(this);
                if (Trc.enabled()) {
                    Trc.warn(">WLMClient.postInvoke", wlmIOR, CLASS, "invoke:649");
                }
                WLMClient.postInvoke(this, wlmIOR); 
            }


            //Post-processing complete
            if(Trc.enabled(1))
            {
                Trc.complete(Trc.FINE, CLASS, "invoke:654");
            }
            return response;
            }
            else {
                // The stream cannot be reused when a locate request is pending, the addressing
                // mode changed, marshalling is not complete, or a fragmented request already sent
                // its first fragment. In that case the request is stored under this thread with
                // its new target, and RemarshalException makes the stub call createRequest again,
                // which picks it up from threadCache.
                if( needLocateRequest || marshalDone || (! clientRequestImpl.isMarshalComplete()) 
                    || (clientRequestImpl.isFragmentable() && clientRequestImpl.isFirstFragSent()) ) 
                {
                    // Let the stub marshal the request again for the new target.
                    request.setRetryIOR(targetIOR);
                    threadCache.put(Thread.currentThread(), request);
                    throw new RemarshalException();
                } else {

                    // Stream is good, don't remarshal.
                    // Invoke request on the new target, reusing the same stream.
                    request.reInvoke(targetIOR);
                    
                }
            } // continue to next iteration of the loop, with same stream
        }
    }


    // omg.orb.portable.Delegate method
    public InputStream invoke( org.omg.CORBA.Object self, OutputStream output )
        throws ApplicationException, RemarshalException {

        // Implements the portable Delegate invoke: output must be the ClientRequest from
        // createRequest, and the result is the reply stream, null for one-way, or a thrown
        // exception.
        if( Trc.enabled(1) ) {
            Trc.begin2(Trc.FINE, ((self==null)?null:self.getClass()), ((output==null)?null:output.getClass()), CLASS, "invoke:689");
        }

        // We knew a ClientRequest was coming, so the output parameter
        // was declared as an OutputStream interface type.
        ClientRequest request = (ClientRequest)output;

        // Send the request and wait for a response.

        ClientResponse response = invoke(request);

        // PMI - report marshalling time.
        if(pmiServer!=null)
        {
            // Marshalling time runs from the start time set in createRequest to the end of the
            // send, reply and interceptor handling.
            long marshalEnd = System.currentTimeMillis();
            pmiServer.postRequestMarshalling((marshalEnd - request.getMarshalStartTime()));
        }

        // If the operation is not supposed to have a response,
        // then return null.

        if (request.isOneWay())
        {
            // The request buffer is released only on the one-way and normal return paths;
            // exception paths leave it as it is.
            if(Trc.enabled(1))
            {
                Trc.complete(Trc.FINE, "one-way", CLASS, "invoke:705");
            }
            ((ClientRequestImpl)output).releaseBuffer();
            return null;
        }
  
        // After the invoke, all ClientInterceptors will have been run,
        // and any pending exception from them has already been thrown.

        if( response.isSystemException() ) {
            // The reply's system exception is thrown at the end unless the service context or the
            // MARSHAL retry below replaces it.
            SystemException systemException = response.getSystemException();
            //If the RMI code raised the exception, the original
            //exception is saved in a service context.
            Trc.ffdc(systemException, CLASS, "invoke:715");
            // The service context with id 9, when present, holds a value-encoded Throwable that is
            // rebuilt and thrown instead of the plain system exception.
            ServiceContext sc = response.getServiceContext( 9 );
            if (sc != null)
            {
                byte buffer[] = sc.getContextData();
                Connection connection = null;
                try
                {
                    connection = ((IIOPInputStream)response).getConnection();
                } catch (Throwable t)
                {
                    // Ignore
                    Trc.ffdc(t, CLASS, "invoke:728");
                    if (t instanceof java.lang.ThreadDeath)
                        throw (java.lang.ThreadDeath)t;
                }
                // The context bytes are read with the reply's GIOP version and its connection, and
                // the endian flag is consumed first, as it is the first item in the encapsulation.
                CDRInputStream  istream = com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB)orb,
                                                                                      buffer, buffer.length, connection);
                ((EncoderInputStream)istream).setGIOPVersion(response.getGIOPMajor(),
                                                             response.getGIOPMinor(), true);
                ((EncoderInputStream)istream).setMode((byte) 1);
                istream.consumeEndian();
                String detailMessage = null;
                Throwable rmiThrowable;

                try
                {   
                    // Any failure while reading the value or setting its message throws the
                    // original system exception instead.
                    rmiThrowable =  (Throwable)istream.read_value();
                    if (rmiThrowable != null){
                        Trc.ffdc(rmiThrowable, CLASS, "invoke:751");
                    }
                
                    //If the system exception has a detail message, set it
                    //in the exception body.  Otherwise leave it unchanged.
                    detailMessage = systemException.getMessage();
                    // A non-empty detail message from the system exception is copied into the
                    // rebuilt throwable; otherwise the throwable keeps its own message.
                    if( detailMessage!=null && detailMessage.length()>0 ) {
                        setDetailMessage(rmiThrowable, detailMessage);              
                    }
                } catch (ThreadDeath td1)
                    {
                        Trc.ffdc(td1, CLASS, "invoke:764");
                        throw td1;
                    } catch (Throwable t1)
                    {
                        Trc.ffdc(t1, CLASS, "invoke:768");
                        throw systemException;
                    }
                // The rebuilt throwable reaches the stub wrapped in UnknownException.
                throw new UnknownException(rmiThrowable);
            }
         
            // A MARSHAL exception from an older partner ORB is retried
            // once, using the old repository ids.

	    if (systemException instanceof MARSHAL &&
		systemException.minor == 0 && suidRetry < 2) {

	            // For MARSHAL with minor 0, the partner's version decides one retry. With
	            // suidRetry at 0 and an older partner, it becomes 1 and the stub remarshals; the
	            // next such failure sets it to 2, after which the exception is always thrown.
	            PartnerVersion connection = null;
	            try {
	                connection = ((IIOPInputStream)response).getConnection();
	            } catch (Exception e1)
	            {
	                // Without a connection to ask, the retry is given up for good.
	                Trc.ffdc(e1, CLASS, "invoke:789");
	                suidRetry = 2;
	            }
	            if (connection != null)
	            {
	                if ((suidRetry == 0) &&
	                    PartnerVersionUtil.useOldRepID(connection.getPartnerMajor(), connection.getPartnerMinor()))
	                {
	                    suidRetry = 1; // Retry once
	                    throw new RemarshalException();
	                } else {
	                    suidRetry = 2; // No retry, next time we are done.
	                }
	            }
	        }

            throw systemException;
        }
        
        // ApplicationException held any valid user exception.

        else if( response.isUserException() ) {
            // A user exception reaches the stub as ApplicationException, carrying the exception id
            // and the reply stream so the stub can read the exception body.
            throw new ApplicationException(response.peekUserExceptionId(), (InputStream)response);
        }

        // The response was a LocationForward.

        else if( response.isLocationForward() )
        {
            // A reply that is still a location forward makes the stub marshal again; createRequest
            // then uses the target stored by invoke.
            throw new RemarshalException();
        }
            

        // If the invocation warranted a normal response,
        // then the stream already contains the response data.

        if(Trc.enabled(1))
        {
            Trc.complete(Trc.FINE, CLASS , "invoke:815");
        }
  
        ((ClientRequestImpl)output).releaseBuffer();
        
        // Normal reply: the request buffer is released and the reply itself is returned as the
        // stream the stub reads results from.
        return (InputStream)response;
    }


 
    /**
     * Writes the private detailMessage field of Throwable by reflection, inside a privileged
     * block, because Throwable has no setter for it.
     */
    private void setDetailMessage(Throwable rmiThrowable, String
                                  detailMessage)
    {
        //Use Reflection to set the detailMessage field directly.
      final Throwable th=rmiThrowable;
      final String newMessage=detailMessage;
        AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run(){
                    try {
                        Field detailMessage
                            = Throwable.class.getDeclaredField("detailMessage");
                        // The field's previous accessibility is restored after the write; any
                        // reflection failure is traced and leaves the message unchanged.
                        boolean accessible=detailMessage.isAccessible();
                        detailMessage.setAccessible(true);
                        detailMessage.set(th, newMessage);
                        detailMessage.setAccessible(accessible);
                    } catch (Exception ex) {
                        //in the unlikely event that something bad
                        //happens, swallow the exception and leave the
                        //detail message unchanged.  Also log some internal RAS
                        //so the original exception isn't lost.
                        Trc.ffdc(ex, CLASS, "setDetailMessage:838");
                    }
                    return null;
                };
            });
    }

    
    /**
      * Runs the receive points of the client request interceptors for the
      * reply, location forward or exception, and rethrows any pending exception.
      */
    private void intercept(ClientRequest request, ClientResponse response, Throwable exception ) throws ForwardRequest {

        // When no client interceptors are registered, the chains are skipped and only the pending
        // send failure is rethrown.
        InterceptorManager interceptorMgr =
            (InterceptorManager) orb.getInterceptorManager();

        // PERFORMANCE OPTIMIZATION - only wrap if interceptors exist.

        if ( interceptorMgr.haveClientInterceptors() ) {

            // The reply, possibly null after a send failure, is put into the request info before
            // any receive point runs.
            ClientRequestInfoImpl requestInfo =
                ((ClientRequestImpl)request).getClientRequestInfo();

            // Reset the flow member of the info object.

            requestInfo.setReply( response );

            // Starts as the send failure; when there is none, the reply's system or user exception
            // is reported instead. Such a reply exception is not rethrown here unless an
            // interceptor throws, because invoke inspects the reply itself.
            Throwable newException = exception;  // Exception reported to the interceptors.
            
            // Exactly one receive chain runs per pass. If it throws, the new throwable replaces
            // the pending exception and the loop runs again with it, so an interceptor failure is
            // itself shown to the receive_exception or receive_other chain.
            interceptorListWhile:                // Label for while loop.
                while( true ) {
                    if( newException == null  && (response != null) ) {
                        if(response.isSystemException()) {
                            newException = response.getSystemException();
                        } else  if (response.isUserException()) {
                            newException = response.getUserException();
                        }
                    }
                    try {
                        if(newException == null){
                            // A reply location forward runs receive_other with no forward target
                            // in the info object.
                            if(response != null && response.isLocationForward()) {
                                // The current request has resulted in a
                                // "location forward".  Run receive_other
                                // on the interceptor list; no target address
                                // is listed in the flow.

                                requestInfo.setLocationForward( null );
                                interceptorMgr.iterateReceiveOther( requestInfo );
                            } else if (request.isOneWay()) {
                                interceptorMgr.iterateReceiveOther( requestInfo );
                            } else {
                                interceptorMgr.iterateReceiveReply( requestInfo );
                            }
                        } else {
                            // A ForwardRequest carries its target object, so the info object
                            // records it before receive_other runs.
                            if(newException instanceof org.omg.PortableInterceptor.ForwardRequest) {
                                // We have the target address, so it is set
                                // into the info object.

                                requestInfo.setLocationForward( ((ForwardRequest)newException).forward );

                                // Now run the receive_other() chain.

                                interceptorMgr.iterateReceiveOther( requestInfo );
                            } else {
                                requestInfo.setException( newException );
                                // Run the receive_exception() chain.

                                interceptorMgr.iterateReceiveException( requestInfo );
                            }
                        }
               
                        break interceptorListWhile;                 // Success, break the loop
                    } catch (Throwable e1) {
                        // A system exception raised by an interceptor takes the completion status
                        // of the system exception it replaced, or COMPLETED_YES after a user
                        // exception, since that reply shows the server ran the operation.
                        if(newException != null) {
                            if(e1 instanceof SystemException) {
                                if(newException instanceof SystemException) {
                                    ((SystemException)e1).completed = ((SystemException)newException).completed;
                                } else {
                                    if(newException instanceof UserException) {
                                        ((SystemException)e1).completed = CompletionStatus.COMPLETED_YES;
                                    }
                                }
                            }
                        }
                        // Both variables are updated, so the rethrow below uses the latest
                        // interceptor exception.
                        newException = e1;
                        exception = e1;
                        // Failure, run the interceptors again with the new exception
                    }
                } // end while
        }
        // Runtime exceptions, including CORBA system exceptions, are rethrown as they are, and
        // ForwardRequest keeps its declared type; any other Throwable is wrapped in UNKNOWN with
        // COMPLETED_MAYBE.
        if(exception != null) {
            if(exception instanceof RuntimeException) {           // System exceptions
                throw (RuntimeException)exception;
            }
            if(exception instanceof ForwardRequest) {          // User exception
                throw (ForwardRequest)exception;                  
            }
            // in case some other exception is used, such as IOException
            Trc.ffdc(exception, CLASS, "intercept:926");
            throw (new UNKNOWN("Unexpected exception found while rethrowing pending exception after processing client-side response interceptor: " + exception.getMessage(), 1229127331, CompletionStatus.COMPLETED_MAYBE));
            
        }
    }


    /**
      * Reads the service contexts of the response,
      * and performs an action for each one.
      */
    public final void consumeServiceContexts(ClientResponse response ) {

        // Requires the reply to be an IIOPInputStream, since its connection is read through that
        // cast.
        ServiceContext[] serviceContexts = response.getServiceContextList();

        short partnerMinor, partnerMajor;
        short encoding;
        int partnerVersion;

        Connection connection = ((IIOPInputStream)response).getConnection();

        // With the channel framework in use and a connection present, the service contexts are not
        // processed here.
        if ( (connection!=null) && orb.useChannelFramework() ) {
          return;
        }
        
        for(int i = 0; i < serviceContexts.length; i++) {
            switch( serviceContexts[i].getId()) {
            // This context holds, after its endian flag, an unsigned short encoding and an
            // unsigned long packed partner version; the encoding may switch the reply stream's
            // schema, and both values are recorded on the connection.
            case 1229081874:
                {
                    byte[] buffer = serviceContexts[i].getContextData();
  
                    CDRInputStream stream = orb.newInputStream(buffer, buffer.length);
                    stream.consumeEndian();
                    // The three fields must be read in this order, since each read advances the
                    // stream.
                    encoding = stream.read_ushort();
                    
                    partnerVersion = stream.read_ulong();
                    partnerMajor = PartnerVersionUtil.unpackMajor(partnerVersion);
                    partnerMinor  = PartnerVersionUtil.unpackMinor(partnerVersion);
                    
                    if(response instanceof com.ibm.rmi.iiop.IIOPInputStream) {
                        ((com.ibm.rmi.iiop.IIOPInputStream)response).switchIfSchemaEnabled(encoding);
                    }
  
                    // A partner version of zero is recorded as the ORB 1.1 version with minor 0;
                    // any other value is recorded as unpacked.
                    if( connection!=null ) {
                      // A zero partner version is treated as ORB 1.1.

                      if( (partnerVersion == 0) ) {
                          connection.setPartnerVersion(PartnerVersionUtil.getORB11(),(short)0, encoding);
                      } else { // the usual case
                          connection.setPartnerVersion( partnerMajor, partnerMinor, encoding);
                      }
                    }
                    break;
                }
            // Context id 6 is stored unparsed on the connection as its codebase reference bytes;
            // contexts with other ids are ignored.
            case 6:
              byte[] sc_stream = serviceContexts[i].getContextData();

              if( connection != null ) {
                connection.setCodeBaseRefByteArray(sc_stream);
              }

              break;
            }
        }
    }


    /**
      * Creates a request, from org.omg.CORBA.portable.Delegate
      */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
	// Uses no DII Request object.
	return createRequest(self, operation, responseExpected, null);
    }

    /**
     * Returns null instead of throwing when creating the request fails with an Exception, so the
     * public createRequest can try again with the initial IOR.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object self,
                                        IOR targetIOR, String operation, boolean responseExpected,
                                        Request reqImpl, boolean retrying)
    {
        ClientRequest request = null;
        try {
            // The WLM path picks its own target; the plain path retries and locates within
            // _createRequest.
            if (WLMClient != null)
            {
                request = _createRequest_WLM(self, targetIOR, operation, responseExpected, reqImpl, retrying);
            }
            else
            {
                request = _createRequest(self, targetIOR, operation, responseExpected, reqImpl);
            }
        } catch (Exception ex) {
            if (Trc.enabled()) {
                Trc.warn(ex.toString(), " for ", targetIOR, CLASS, "createRequest:1055");
            }
            // save the exception to the 2nd try
            if (ex instanceof TRANSIENT)
            {
                // For TRANSIENT only its cause is kept, when it has one; any other exception is
                // kept itself, for the final TRANSIENT thrown by the caller.
                Throwable ini = ex.getCause();
                if (ini != null)
                {
                    initial_Cause = ini;
                }
            }
            else
            {
                initial_Cause = ex;
            }
        }
        return request;
    }


    public ClientRequest createRequest( org.omg.CORBA.Object self,
                                        String operation, boolean responseExpected, Request r)
    {
        if (Trc.enabled(1)) {
            Trc.begin2(Trc.FINE, (self==null)?null:self.getClass(), operation, CLASS, "createRequest:1104");
        }

        ClientRequest request = null;
        int retriesSoFar = 0;
        IOR targetIOR = this.locatedIOR;
        boolean retrying = false;
        
        // The entry is removed so that a request stored by invoke's remarshal path is used only
        // once: its retry count carries on and its retry IOR becomes the target.
        ClientRequest cir =(ClientRequest) threadCache.remove(Thread.currentThread());
        if(cir != null)
        {
            retriesSoFar = cir.getRetryCount();
            targetIOR = cir.getRetryIOR();
            retrying = true;
        }
        // The first attempt targets locatedIOR or the stored retry IOR.
        request = createRequest(self, targetIOR, operation, responseExpected, r,
                                retrying);
        if (request == null)
        {
            if (Trc.enabled(1)) {
                Trc.info(Trc.FINE, "retry with ior ", ior, CLASS, "createRequest:1130");
            }
            // If that attempt fails, a second attempt is made on the initial ior, which may be the
            // same IOR.
            request = createRequest(self, ior, operation, responseExpected, r,
                                    retrying);            
        }
            
        // Both attempts failed, so no usable IOR remains; the TRANSIENT carries the saved cause
        // when there is one.
        if (request == null)
        {
            // no valid IOR can be found, get out
            TRANSIENT newEx = new TRANSIENT("initial and forwarded IOR inaccessible",
                                            1229127175, CompletionStatus.COMPLETED_NO);
            if (initial_Cause != null) {
                newEx.initCause(initial_Cause);
            }
            throw newEx;
	}

        // If this is a retry, set the proper retry count
 
        request.setRetryCount(retriesSoFar);

        // PMI - signal a request
        if(pmiServer!=null)
        {
          // Start time for the marshalling figure reported to PMI in invoke(self, output).
          request.setMarshalStartTime(System.currentTimeMillis());
        }
        // common return point
        if(Trc.enabled(1))
        {
            Trc.complete(Trc.FINE, CLASS, "createRequest:1156");
        }

        return request;
    }


    /**
      * Releases the reply. Does nothing.
      */
    public final void releaseReply(ClientResponse response, String fixme1, Exception fixme2)
        throws WrongTransaction, SystemException
    {
    }


    public void releaseReply( org.omg.CORBA.Object self, InputStream output )
    {
    }

    
    /**
      * Determines whether this object represents the same object reference
      * as <code>ref</code>.
      * @return true if local IOR is equivalent to IOR of <code>ref</code>.
      */
    public final boolean is_equivalent( org.omg.CORBA.Object self, org.omg.CORBA.Object ref )
    {
	    if (Trc.enabled(1)) {
            Trc.begin2(Trc.FINEST, (self==null)?null:self.getClass(), (ref==null)?null:ref.getClass(), CLASS, "is_equivalent:1209");
        }

        // A null reference is never equivalent.
        if ( ref==null ) {
                if (Trc.enabled(1)) {
                    Trc.complete(Trc.FINEST, "false", CLASS, "is_equivalent:1213");
        }

            return false;
        }
        ObjectImpl refImpl;
	    // A DynamicStub is unwrapped so that the delegate of its underlying stub is compared.
	    if( ref instanceof com.ibm.CORBA.iiop.DynamicStub ){
            refImpl = ((DynamicStub)ref).getStub();
	    } else{
            refImpl = (ObjectImpl)ref;
	    }

	    // Requires the delegate of ref to be a ClientSubcontract.
	    ClientSubcontract otherDelegate
            = (ClientSubcontract)refImpl._get_delegate();

        // The same delegate instance is equivalent without comparing IORs.
        if ( otherDelegate == this) {
            if (Trc.enabled(1)) {
                Trc.complete(Trc.FINEST, "true", CLASS, "is_equivalent:1226");
        }

            return true;
        }
        else if ( !(otherDelegate instanceof ClientDelegate) ) {
            if (Trc.enabled(1)) {
                Trc.complete(Trc.FINEST, "false", CLASS, "is_equivalent:1231");
        }

            return false;
        }
        else {		// ClientDelegate
            // Compares the initial IORs of both delegates, not their located or WLM-chosen
            // targets.
            boolean b = ior.isEquivalent(otherDelegate.marshal());
            if (Trc.enabled(1)) {
            Trc.complete(Trc.FINEST, String.valueOf(b), CLASS, "is_equivalent:1237");
        }
            return b;
	    }
    }


    /**
      * Returns hash code for this object, based on the stringified IOR.
      */
    public final int hash( org.omg.CORBA.Object self, int maximum ) {
        // Hashes the stringified initial IOR; for example a string hash of -25 with maximum 10
        // gives 25 % 11 = 3.
        int full = ior.stringify().hashCode(); 
        if( maximum < 0 ) maximum = 0;           
        // A negative maximum is treated as 0, so the result is then always 0.
        if( full < 0 ) full = -full;
        return full % (maximum+1);
    }


    /**
      * Returns the object itself.
      */    
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object obj) {
        // References need no counting, so the same object is returned.
        return obj;
    }


    /**
      * Does nothing.
      * Garbage collection on the IOR object happens automatically.
      */    
    public final void release(org.omg.CORBA.Object obj) {
    }


    /**
      * Creates request object for org.omg.CORBA.Request 2.2 API.
      */
    public final Request create_request( org.omg.CORBA.Object self, Context ctx,
                                             String operation, NVList arg_list,
                                             NamedValue result) {
        // The DII request takes no exception list and no context list.
        return new RequestImpl(
            orb, self, ctx, operation, arg_list, result, null, null);
    }


    /**
      * Creates request object for org.omg.CORBA.Request 2.3 API.
      */
    public Request request( org.omg.CORBA.Object self, String operation ) {

        if( Trc.enabled(1) ) {
            Trc.begin2(Trc.FINE, ((self==null)?null:self.getClass()), operation, CLASS, "request:1326");
        }

        if(Trc.enabled(1))
        {
            Trc.complete(Trc.FINE, CLASS, "request:1329");
        }
  
        // Only the target and the operation name are set; arguments and result are added through
        // the Request API later.
        return new RequestImpl(
            orb, self, null, operation,
                                                      null, null, null, null);
    }


    /**
      * Returns the ORB of this delegate.
      */                
    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self){
        return orb;
    }


    /**
      * Creates request object for org.omg.CORBA.Request 2.3 API.
      */
    public final Request create_request(org.omg.CORBA.Object self, Context ctx,
                                             String operation, NVList arg_list,
                                             NamedValue result, ExceptionList exceptions,
                                             ContextList contexts) {
        // Same as the shorter create_request, but it also passes the exception and context lists.
        return new RequestImpl(
            orb, self, ctx, operation, arg_list, result, exceptions, contexts);
    }
    
    

    /**
      * Obtains the InterfaceDef of the object.
      * @return an InterfaceDef as a CORBA object reference.
      */
    public org.omg.CORBA.Object get_interface_def( org.omg.CORBA.Object self ) {

        if(Trc.enabled(1))
        {
            Trc.begin1(Trc.FINEST, ((self==null)?null:self.getClass()) , CLASS, "get_interface_def:1385");
        }

        ClientRequest        request;
        ClientResponse       response;
        org.omg.CORBA.Object interfaceObject = null;

        // Sends the _interface operation with no arguments.
        request = createRequest( self, "_interface", false );
        
        try{
            response = invoke( request );
            if( response.isSystemException() ) {
                throw response.getSystemException();
            } else {
                if(Trc.enabled(1))
                {
                    Trc.complete(Trc.FINEST, CLASS, "get_interface_def:1398");
                }
                // The reply body is one object reference, read straight from the reply stream.
                return response.read_Object();

            }
        } catch( RemarshalException ex ) {
            if(Trc.enabled(1))
            {
                Trc.ffdc(ex, CLASS, "get_interface_def:1404");
            }
            // On RemarshalException the whole call is repeated, and the new createRequest picks up
            // the retry state that invoke stored for this thread.
            interfaceObject = get_interface_def( self );
        }
        return interfaceObject;
    }

    // Checks only the type id of the IOR and the ids of the stub.
    protected final boolean is_a_byRepid (org.omg.CORBA.Object self, String repositoryId)
    {
        // Uses only the IOR's type id and the ids reported by the stub, so no request is sent.
        String[] all_ids = ((ObjectImpl)self)._ids();
        // Requires a non-null repositoryId and an IOR already set by unmarshal.
        if (repositoryId.equals(ior.getTypeId()))
        {
            return true;
        }

        for (int i= 0; i<all_ids.length; i++)
        {
            if (repositoryId.equals(all_ids[i]))
            {
                return true;
            }
        }
        return false;
    }

         
    /**
      * Determines whether the object is capable of representing
      * <code>repositoryId</code>.
      * @return true <i>a priori</i>, or whether server responds.
      */
    public boolean is_a( org.omg.CORBA.Object self, String repositoryId ) {
	// Checks locally first, then asks the server, whose answers are cached.
	boolean b;

        if( Trc.enabled(1) ) {
            Trc.begin2(Trc.FINEST, repositoryId, ((self==null)?null:self.getClass()), CLASS, "is_a:1441");
        }

        // first try and do it from the IOR we have. If we already
        // have it we don't need to trip to the server.

        if( is_a_byRepid(self, repositoryId) ) {
            if (Trc.enabled(1)) {
                Trc.complete(Trc.FINEST, "true", CLASS, "is_a:1448");
            }

            return true;
        }
        // first try and get this information from the Cache
	    b = is_a_byServer(self, repositoryId);
        

        if(Trc.enabled(1))
        {
            Trc.complete(Trc.FINEST, String.valueOf(b), CLASS, "is_a:1454");
        }

        return b;
    }

    protected final boolean is_a_byServer(org.omg.CORBA.Object self, String repositoryId) {

        // A repository id's index in the shared Vector is found with equals; -1 means no delegate
        // has cached an answer for it yet.
        int index = isACache.indexOf(repositoryId);

        // This delegate's true indices are checked before its false ones; when neither holds the
        // index, the server is asked.
        if(index > -1) 
        {
            for(int i =0; i<numTrues;i++)
            {
                if(index == isATrues[i])
                {
                    if( Trc.enabled(1) )
                    {
                        Trc.info(Trc.FINEST, "cached true", CLASS, "is_a_byServer:1473");
                    }
                    return true;
                }
            }                
            for(int i =0; i<numFalses;i++)
            {
                if(index == isAFalses[i])
                {
                    if( Trc.enabled(1) )
                    {
                        Trc.info(Trc.FINEST, "cached false", CLASS, "is_a_byServer:1480");
                    }
                    return false;
                }
            }
        }

        ClientRequest        request;
        ClientResponse       response;
        boolean              isA = false;
        // Sends _is_a with the repository id as its only argument.
        request = createRequest( self, "_is_a", false );
        request.write_string( repositoryId );
        try{
            response = invoke( request );
            if( response.isSystemException() ) {
                throw response.getSystemException();
            } 
            isA = response.read_boolean();

            // Only a real server answer is cached; system exceptions are thrown and not recorded.
            addDestStringToCache(repositoryId, isA, index);

        } catch( RemarshalException ex ) {
            if(Trc.enabled())
            {
                Trc.warn( ex.toString(), CLASS, "is_a_byServer:1505");
            }
            // After RemarshalException, is_a is called again, repeating the local check before a
            // new server request.
            isA = is_a( self, repositoryId );
        }
        return isA;
    }

    private void addDestStringToCache(String repositoryId, boolean isA, int index)
    {
        // A repository id new to the shared Vector is appended, and its index is the new last
        // position; the Vector's lock keeps another delegate's append from coming between the two.
        if (index == -1)
        {
            synchronized(isACache)
            {
                isACache.addElement(repositoryId);             
                index = isACache.size()-1;
            }
        }
        if(isA)
        {
            synchronized(syncObjectTrue)
            {              
                // A full array grows to one and a half times its size plus one, for example 10
                // slots become 16, then 25.
                if(numTrues == isATrues.length)
                {
                    int[] tmpTrues = new int[((numTrues * 3)/2) + 1];
                    System.arraycopy(isATrues, 0, tmpTrues, 0, isATrues.length);
                    isATrues = tmpTrues;
                }
                // The index is stored first and the count advanced after, within the same lock.
                isATrues[numTrues++] = index;                
            }
        } else {
            synchronized(syncObjectFalse)
            {
                if(numFalses == isAFalses.length)
                {
                    int[] tmpFalses = new int[((numFalses * 3)/2) + 1];
                    System.arraycopy(isAFalses, 0, tmpFalses, 0, isAFalses.length);
                    isAFalses = tmpFalses;
                }
                isAFalses[numFalses++] = index;
            }
        }
    }

    /**
      * Determines whether the object exists on the server.
      * @return true also if an OBJECT_NOT_EXIST or OBJ_ADAPTER
      * system exception is received.
      */
    public boolean non_existent( org.omg.CORBA.Object self ) {

        // Sends _non_existent; OBJECT_NOT_EXIST or OBJ_ADAPTER, whether held in the reply or
        // thrown, counts as non-existent, and other system exceptions are rethrown.
        if(Trc.enabled(1))
        {
            Trc.begin1(Trc.FINEST, (self==null)?null:self.getClass(), CLASS, "non_existent:1561");
        }

        ClientResponse response;
        boolean        isNonexistent = false;

        try {
            // Fails with a NullPointerException if createRequest returns null; the public
            // createRequest throws TRANSIENT instead of returning null.
            response = invoke( createRequest( self, "_non_existent", false) );

            if( response.isSystemException() ) {
                SystemException systemException = response.getSystemException();
                if(systemException instanceof OBJECT_NOT_EXIST) 
                {
                    if( Trc.enabled() )
                    {
                       Trc.warn( systemException.toString(), CLASS, "non_existent:1573");
                    }
                    isNonexistent = true;                   
                }
                else if(systemException instanceof OBJ_ADAPTER)
                {
                     if( Trc.enabled() )
                     {
                         Trc.warn( systemException.toString(), CLASS, "non_existent:1579");
                     }
                    isNonexistent = true;                   
                } 
                else
                {
                  Trc.ffdc(systemException, CLASS, "non_existent:1583");
                  // Thrown inside the try, it is caught by the SystemException handler below,
                  // which traces it again and rethrows it.
                  throw systemException;
                }
            } else {    // normal case
                isNonexistent = response.read_boolean();
                if(Trc.enabled(1))
                {
                    Trc.complete(Trc.FINEST, String.valueOf(isNonexistent), CLASS, "non_existent:1589");
                }
                return isNonexistent;
            }
        } catch( RemarshalException ex ) {
            if( Trc.enabled() )
            {
                Trc.warn( ex.toString(), CLASS, "non_existent:1594");
            }
            // After RemarshalException, the call is made again with a fresh request built from the
            // stored retry state.
            isNonexistent = non_existent( self );

            if(Trc.enabled(1))
            {
                Trc.complete(Trc.FINEST, String.valueOf(isNonexistent), CLASS, "non_existent:1598");
            }

            return isNonexistent;
        } catch (SystemException sysEx) {
            // A system exception thrown by invoke or createRequest gets the same treatment as one
            // held in the reply.
            if(sysEx instanceof OBJECT_NOT_EXIST) 
            {
                if( Trc.enabled() )
                {
                    Trc.warn( sysEx.toString(), CLASS, "non_existent:1605");
                }
                isNonexistent = true;                   
            }
            else if(sysEx instanceof OBJ_ADAPTER)
            {
                if( Trc.enabled() )
                {
                    Trc.warn( sysEx.toString(), CLASS, "non_existent:1611");
                }
                isNonexistent = true;                   
            }
            else
            {
                Trc.ffdc(sysEx, CLASS, "non_existent:1615");
                throw sysEx;
            }
        }        
        return isNonexistent;
    }


    public OutputStream request( org.omg.CORBA.Object self, String operation, boolean responseExpected)
         
    {
        if(Trc.enabled(1))
        {
            Trc.begin2(Trc.FINE, operation, ((self==null)?null:self.getClass()), CLASS, "request:1650");
        }

        if(Trc.enabled(1))
        {
            Trc.complete(Trc.FINE, CLASS, "request:1653");
        }

        // The ClientRequest from createRequest serves as the stream the stub marshals arguments
        // into.
        return (OutputStream) createRequest(self, operation, !responseExpected);
    }


    /**
      * @return false - a reference held by this delegate is never local
      */
    public boolean is_local( org.omg.CORBA.Object self )
    {
        if (Trc.enabled(1)) {
             Trc.begin1(Trc.FINE, ((self==null)?null:self.getClass()), CLASS, "is_local:1675");
        }

        // Every reference handled by this delegate goes through a remote request, so it is never
        // reported as local.
        boolean b = false;

        if (Trc.enabled(1)) {
            Trc.complete(Trc.FINE, String.valueOf(b), CLASS, "is_local:1678");
        }
  
        return b;
    }

    /**
      * Always returns false.
      */
    public boolean isClientCallback() {
        return false;
    }


    /**
      * Returns the codebase of the exported object reference.
      * @return the IOR codebase, if present, or null.
      */
    public final String get_codebase( org.omg.CORBA.Object self ) {
        if (Trc.enabled(1)) {
            Trc.begin1(Trc.FINEST, (self==null)?null:self.getClass(), CLASS, "get_codebase:1705");
        }

        // Null when no IOR has been set or the IOR carries no codebase.
        String codebase = null;
        if( ior != null ) {
            codebase = ior.getCodebase();
        }

        if(Trc.enabled(1))
        {
            Trc.complete(Trc.FINEST, codebase, CLASS, "get_codebase:1714");
        }

        return codebase;
    }


    /**
     * Translates the internal IOR into a string.
     */
    public final String toString()
    {
        // Returns null until unmarshal has set an IOR.
        if (ior != null)
        {
            return ior.stringify();
        }
        else
            return null;
    }

    /**
     * Sends the locate request if it is needed.
     * @return the located IOR, or the given IOR if no locate request was needed.
     */
    private final synchronized IOR locate(ClientGIOP protocol, IOR currentIOR)
      {
        // Synchronized so that concurrent threads test and clear needLocateRequest together and
        // only one locate request is in flight per delegate.
        IOR aIOR = currentIOR;

        // Without a pending locate request, the given IOR is returned unchanged.
        if (needLocateRequest)
        {
            isDirect = false;
            locatedIOR = protocol.locate(currentIOR, this);
            // isDirect is cleared before the locate call, so if locate throws it stays false and
            // needLocateRequest stays true, and the next attempt locates again.
            isDirect = currentIOR.isEquivalent(locatedIOR);
            // Cleared only after a successful locate; later requests reuse locatedIOR until a
            // retry or setOrb schedules a new one.
            needLocateRequest = false;

            aIOR = locatedIOR;
        }
        return aIOR;
      }

    /**
      * Creates request object using GIOP protocol, retrying on retryable exceptions.
      */
    private final ClientRequest _createRequest(org.omg.CORBA.Object self, IOR targetIOR,
                                               String operation, boolean responseExpected,
                                               Request reqImpl)
    {
                int retryCounter=0;
                // Plain path: with a retry count of 2, attempts run with counter 0, 1 and 2, and
                // the third failure is thrown because 2 < 2 is false.
                ClientGIOP protocol = orb.getClientGIOP();
                // The loop always returns or throws, so it runs at least once for any count of
                // zero or more.
                while (retryCounter <= requestRetriesCount){
                    try {
                        // A located IOR from a locate request replaces the target for this and
                        // later attempts in the loop.
                        if( needLocateRequest ) {
                            targetIOR = locate(protocol, targetIOR);
                        }
                
                        // Used to prepare the request message.

                        return protocol.createRequest( targetIOR, operation,
                                                       responseExpected, self,
                                                       this, reqImpl);
                    } catch( RuntimeException ex ) {
                        // Only system exceptions that exceptionIsRetryable accepts are retried;
                        // anything else, or a failure once the counter reaches the count, is
                        // traced and thrown.
                        if (    (retryCounter < requestRetriesCount ) 
                             && exceptionIsRetryable(ex)
                           )
                        {
                            retryCounter++;
                            if(Trc.enabled()) {
                                Trc.warn(ex.toString(), CLASS, "_createRequest:1770");
                            }

                            // A retry locates the target again unless it was already found direct.
                            needLocateRequest = (isDirect) ? false : orb.getLocateRequest();

                            if( requestRetriesDelay > 0 )
                            {
                                if(Trc.enabled()) {
                                    Trc.warn("Sleeping: Delay("+requestRetriesDelay+")" , CLASS, "_createRequest:1776");
                                }
                                _CDSleep(requestRetriesDelay);
                            }
                            continue;
                        }
                        else
                        {
                            Trc.ffdc(ex, CLASS, "_createRequest:1784");
                            throw ex;
                        }
                    }
                }

                // Reached only when requestRetriesCount is negative, since the loop is then never
                // entered.
                INTERNAL uncaught = new INTERNAL("Reached unreachable code: requestRetriesCount="+requestRetriesCount);
                Trc.ffdc(uncaught, CLASS, "_createRequest:1794");
                throw uncaught;
    }


    /**
      * Creates request object using GIOP protocol, with the target chosen by WLM.
      */

    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self,
                                                   IOR targetIOR, String operation, boolean responseExpected,
                                                   Request reqImpl,boolean retrying)
    {

        if( Trc.enabled(1) ) {
            Trc.begin2(Trc.FINEST, "operation=",  operation, "targetIOR=", targetIOR.stringify(), CLASS, "_createRequest_WLM:1807");
        }
        // request stays null until a createRequest on some target succeeds; savedException holds
        // the last SystemException.
        ClientRequest request = null;
    
        SystemException savedException=null;
                
    
        ClientGIOP protocol = orb.getClientGIOP();

        // Starts from the IOR that WLM last stored for this delegate, which may be null.
        IOR wlmIOR = piCurrent.getIOR(this);

        // A new call lets WLM choose the next target and stores it; a retry keeps the IOR that
        // invoke stored in piCurrent.
        if(!retrying){
            if (wlmIOR != null){
                wlmIOR = WLMClient.getNextTarget(this, wlmIOR);
            }else{
                wlmIOR = WLMClient.getNextTarget(this, this.locatedIOR);
            }
            piCurrent.setIOR(this, wlmIOR);
        }
    
        // If WLM returned or held nothing, the caller's target IOR is used.
        if (wlmIOR == null)
        {
            wlmIOR = targetIOR;
        }

        // The loop alternates between REQUEST and HANDLE_EXCEPTION until a request is created or
        // WLM has no further target.
        int currentState = REQUEST;
    
        while (currentState != END)
        {
            // The state and IOR at the start of the pass let the catch block and HANDLE_EXCEPTION
            // know which step failed and on which target.
            int workingState = currentState;
            IOR workingIOR = wlmIOR;
     
            try {
                switch ( currentState ) {
               
                case REQUEST:
                    // Success ends the loop and clears any saved exception, so an earlier failure
                    // is not thrown.
                    request = protocol.createRequest( wlmIOR, operation,
                                                      responseExpected, self, this, reqImpl);
                    currentState = END;
                    savedException = null;
                    break;
                case HANDLE_EXCEPTION:
                    // Ask WLM for another target.
                    wlmIOR = null;
                    // WLM gets the IOR that failed and its exception; if this call throws,
                    // wlmIOR is still null, which the catch block uses to end the loop.
                    wlmIOR = WLMClient.handleRemoteException(this, workingIOR, 
                                                             savedException);
                    // No further target: the loop ends with request null, and savedException is
                    // thrown below.
                    if( wlmIOR == null ) 
                    {      
                        currentState = END;
                        break;
                    }
                    // The new target is located first when a locate request is called for, and the
                    // located IOR becomes both locatedIOR and the target.
                    needLocateRequest = (isDirect) ? false : orb.getLocateRequest();
                    if (needLocateRequest)
                    {
                        locatedIOR=locate(protocol, wlmIOR);
                        wlmIOR = locatedIOR;
                    }
                    // The chosen target is stored so that later calls to locatedIOR and invoke's
                    // WLM handling see it.
                    piCurrent.setIOR(this, wlmIOR);

                    currentState = REQUEST;
                    break;
                        }
            
        } catch(SystemException newException) {
            //  HANDLE_EXCEPTION
            savedException = newException;
            // A failure in HANDLE_EXCEPTION after WLM has already given a target, for example
            // during locate, goes back to HANDLE_EXCEPTION; only a failure of
            // handleRemoteException itself ends the loop.
            if(workingState == HANDLE_EXCEPTION && wlmIOR == null) 
            {
                currentState = END;
            } else {
                currentState = HANDLE_EXCEPTION;
            }
        }
    }
        // Only SystemExceptions are caught in the loop; other runtime exceptions propagate from it
        // directly to the private createRequest.
        if (request == null)
        {
            if (savedException!=null) {throw savedException;}
        }
        if(Trc.enabled(1))
        {
            Trc.complete(Trc.FINEST, "operation=",  operation, CLASS, "_createRequest_WLM:1879");
        }


        return request;
    }

    private void _CDSleep(int delay)
    {
        try
            {
                // An interrupt ends the pause early and is only traced; the caller carries on with
                // its retry.
                Thread.sleep(delay);
            }
        catch(InterruptedException ex)
            {
                //not much you can do.
                if(Trc.enabled())
                    Trc.warn("Interrupted Sleep", ex.toString(), CLASS, "_CDSleep:1897");
            }
    }

    private static boolean exceptionIsRetryable(RuntimeException ex)
    {
        // Retryable only when the request is known not to have run (COMPLETED_NO) and the failure
        // is COMM_FAILURE, TRANSIENT or NO_RESOURCES; for example a TRANSIENT with COMPLETED_MAYBE
        // is not retried.
        return (   (ex instanceof SystemException)
                && ( ((SystemException)ex).completed==CompletionStatus.COMPLETED_NO )
                && (   (ex instanceof COMM_FAILURE) 
                    || (ex instanceof TRANSIENT) 
                    || (ex instanceof NO_RESOURCES)
                   )
               );
    }
}
