/*
 * Keeps a login session alive with two periodic tasks on one single-thread scheduler and a counter
 * of unanswered keep-alives. One task sends a register request each minute while logged in and
 * raises the counter, or asks for a relogin when logged out. The other, offset by 20 seconds,
 * forces a relogin once the counter reaches two, and onEvent zeroes it when a reply matches.
 */
package app.sms;

import app.config.DiagLog;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipMessage;
import app.net.sip.socket.SipRequest;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class KeepAliveScheduler implements RequestWriter
{
    private FetionClient client;
    private ScheduledExecutorService scheduler;
    private SipRequest keepAliveRequest = null;
    /**
     * Keep-alives sent since the last matching reply; both tasks and onEvent change it only while
     * holding lock.
     */
    private int noAckCount = 0;
    private boolean started = false;
    private byte[] lock = new byte[0];
    
    public KeepAliveScheduler(FetionClient fetionClient)
    {
        this.client = fetionClient;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }
    
    /**
     * Starts the schedule once; later calls until stop() leave the running one alone.
     */
    public synchronized void start()
    {
        if (started)
        {
            return;
        }
        started = true;
        scheduler.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                if (client.isLoggedIn())
                {
                    keepAliveRequest = RequestFactory.register(client.getUserName());
                    client.sendRequest(keepAliveRequest);
                    synchronized (lock)
                    {
                        noAckCount++;
                    }
                }
                else
                {
                    client.relogin();
                }
            }
        }, 60, 60, TimeUnit.SECONDS);
        
        // Example: a keep-alive sent at about 60 s leaves the count at 1 for the check at about 80
        // s; if the one sent at about 120 s also goes unanswered, the check at about 140 s sees 2
        // and relogs in.
        scheduler.scheduleWithFixedDelay(new Runnable()
        {
            public void run()
            {
                synchronized (lock)
                {
                    DiagLog.log(0, "noAckTimes=" + noAckCount);
                    // two keep-alives left unanswered: treat the session as lost
                    if (noAckCount >= 2)
                    {
                        DiagLog.log(5, "Fetion maybe is offline,logout....,relogin.....");
                        client.setLoggedIn(false);
                        // Reset before relogin so the next check starts from zero instead of
                        // firing again at once.
                        noAckCount = 0;
                        client.relogin();
                    }
                }
            }
        }, 80, 60, TimeUnit.SECONDS);
        
        client.addSipMessageListener(this);
        
    }
    
    public synchronized void stop()
    {
        scheduler.shutdown();
        // A shut-down executor accepts no new tasks, so a fresh one is made here for a later
        // start().
        scheduler = Executors.newSingleThreadScheduledExecutor();
        started = false;
    }
    
    @Override
    public void onEvent(AppEventWrapper d)
    {
        SipMessage msg = (SipMessage) d.getSource();
        if (msg != null && keepAliveRequest != null)
        {
            // Only a reply whose "I" header equals that of the most recent keep-alive clears the
            // count, since each send replaces keepAliveRequest.
            if (msg.getHeader("I").equals(keepAliveRequest.getHeader("I")))
            {
                synchronized (lock)
                {
                    noAckCount = 0;
                }
            }
        }
    }
    
}
