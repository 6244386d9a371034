/*
 * Keeps a client connection to an event server and moves newline-terminated text lines both ways
 * on two threads started by connect(). The connection thread in run() opens a non-blocking socket
 * and sends an #ID line. Once an #OK reply bearing this client's id arrives, it writes queued
 * lines and reads incoming ones. Incoming JSON lines become events in inbound_events. The event
 * thread drains them in processEvents and hands each to the receivers whose channels match. The
 * two threads share the two queues, the channels list, lastPingAt and keep_running, and any caller
 * can add to outbound_data.
 */
package me.parlor.event;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <em>ParlorEventClient</em> Communicate with a Parlor Event Server
 *
 * <p>Features:</p>
 *
 * <ul>
 * 	<li>Subscribe and Unsubscribe from Channels</li>
 *  <li>Handles communication errors and resubscribes to previously used channels on a re-connect</li>
 *  <li>Event Based Messaging Interface for developing</li>
 *  <li>Allows "storing" of data to a particular channel for the benefit of other clients
 *      when they subscribe to the channel.</li>
 * </ul>
 *
 */
public class ParlorEventClient implements Runnable, ParlorEventTransmitter
{
    // Key Thread Stuff
    private volatile boolean keep_running;

    /**
     * Vector so the event thread can enumerate it while callers add or remove receivers;
     * addReceiver keeps each receiver at most once.
     */
    private Vector<ParlorEventReceiver> receivers;
    /**
     * Lines without their newline, added from any thread; writeKey takes them off only after the
     * handshake completes, so lines queued earlier wait.
     */
    private ConcurrentLinkedQueue<String> outbound_data;
    /**
     * Filled by readKey on the connection thread and drained one event per processEvents call on
     * the event thread.
     */
    private ConcurrentLinkedQueue<ParlorEvent> inbound_events;

    /**
     * run resets this flag and handshake_complete on every connect attempt, so each new socket
     * identifies again.
     */
    private boolean has_identified;
    private boolean handshake_complete;
    /**
     * Not reset on reconnect: after the first completed handshake every later #ID line carries "E"
     * instead of "N".
     */
    private boolean is_client_new;

    private String remote_host;
    private int remote_port;

    /**
     * Counts JSON lines parsed and queued, not events delivered to receivers; only the connection
     * thread changes it.
     */
    private double events_received;

    private Selector selector;
    private SelectionKey selectKey;
    private SocketChannel client;
    /**
     * Decoded text after the last newline stays here until a later read completes that line.
     */
    private StringBuffer incomingData;
    /**
     * Bytes of the head outbound line still left after a partial write, or null when no line is
     * part way out.
     */
    private ByteBuffer unwritten;

    // Params
    private String client_id;
    /**
     * Channel names replayed as #SUBSCRIBE lines when a new server session starts; changed by
     * subscribe, unsubscribe and the server's confirmations.
     */
    private Vector<String> channels;

    // Debug
    private boolean debug;
    private boolean log_io;
    private PrintStream dout;

    private Thread connection_thread;
    private Thread event_thread;


    private long lastPingAt;
    /**
     * Either 'I' or 'O', matching the interest ops last set by setIOMode; run calls readKey or
     * writeKey from this, not from the selector's ready set.
     */
    private char io_mode;

    public ParlorEventClient(String host, int port)
    {
        ChannelStorage.init();

        keep_running = true;
        incomingData = new StringBuffer();
        receivers = new Vector<ParlorEventReceiver>();
        outbound_data = new ConcurrentLinkedQueue<String>();
        inbound_events = new ConcurrentLinkedQueue<ParlorEvent>();

        remote_host = host;
        remote_port = port;

        debug = false;
        is_client_new = true;
        has_identified = false;
        log_io = false;
        handshake_complete = false;

        // 25 characters drawn from 62 letters and digits; setClientId can replace it.
        client_id = generateBigAlphaKey(25);
        channels =  new Vector<String>();
    }

    /**
     * A failure while filling the object is logged, and the fields set before it are still
     * returned.
     */
    public JSONObject getStats()
    {
        JSONObject ro = new JSONObject();

        try
        {
            ro.put("channel_count", channels.size());
            ro.put("inbound_queue", inbound_events.size());
            ro.put("outbound_queue", outbound_data.size());

            ro.put("id", client_id);

            ro.put("channels", getChannelsAsJSONArray());
            ro.put("connected", isConnected());

            ro.put("storage", ChannelStorage.getStats());
        }
        catch (Exception e)
        {
            logException(e);
        }

        return ro;
    }

    /**
     * Copies names in list order; an exception stops the copy and returns what was gathered so
     * far.
     */
    public JSONArray getChannelsAsJSONArray()
    {
        JSONArray ra = new JSONArray();

        try
        {
            Enumeration<String> chans = channels.elements();
            while (chans.hasMoreElements())
            {
                String chan = chans.nextElement();
                ra.put(chan);
            }
        }
        catch (Exception e)
        {

        }


        return ra;
    }

    public void setDebug(boolean v)
    {
        this.debug = v;
    }

    public void setLogIO(boolean v)
    {
        this.log_io = v;
    }

    /**
     * A null stream makes the PrintStream constructor throw, so the method returns false and
     * leaves dout unchanged.
     */
    public boolean setDebugStream(OutputStream os)
    {
        try
        {
            if(os instanceof PrintStream)
            {
                dout = (PrintStream)os;
            }
            else
            {
                dout = new PrintStream(os);
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    protected void log(String s)
    {
        if(this.debug == true && dout != null)
        {
            // The ANSI codes show the class name in yellow on terminals that support them.
            dout.println("\033[33m" + "ParlorEventClient" + "\033[0m" + " - " + s);
        }
    }

    /**
     * The banner lines go to System.err while the stack trace itself goes to dout, and nothing is
     * printed unless debug is on and dout is set.
     */
    protected void logException(Exception e)
    {
        if(this.debug == true && dout != null)
        {

            if(e != null)
            {
                System.err.println("");
                System.err.println("-------- EXCEPTION [ " + e.toString() + " ] --------");
                e.printStackTrace(dout);
                System.err.println("----------------------------------------------------");
                System.err.println("");
            }
            else
            {
                dout.println("ParlorEventClient" + " - " + "Null Exception Occured");
            }

        }
    }

    /**
     * The id goes out in each #ID line, and an #OK reply completes the handshake only when its id
     * equals this value.
     */
    public void setClientId(String value)
    {
        client_id = value;
    }

    /**
     * Each character is picked uniformly from the 62-character alphabet with SecureRandom; for a
     * length of 25 that is 62^25 possible keys.
     */
    private static String generateBigAlphaKey(int key_length)
    {
        Random random = new SecureRandom();
        String alpha = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuffer return_key = new StringBuffer();

        for(int i = 0; i < key_length; i++)
        {
            return_key.append(alpha.charAt(random.nextInt(alpha.length())));
        }

        return return_key.toString();
    }




    /**
     * Adds an Event Receiver to the Client, you can add as many as you want, each receiver
     * will get the same data.
     */
    public void addReceiver(ParlorEventReceiver rec)
    {
        if(!receivers.contains(rec))
        {
            receivers.add(rec);
        }
    }

    /**
     * Removes an Event Receiver from the client.
     */
    public void removeReceiver(ParlorEventReceiver rec)
    {
        if(receivers.contains(rec))
        {
            receivers.remove(rec);
        }
    }

    /**
     * Can be called again after disconnect(): each thread clears its own field when it ends, so a
     * fresh Thread is built instead of starting a finished one, which Thread.start rejects.
     */
    public void connect()
    {
        keep_running = true;

        if(connection_thread == null)
        {
            connection_thread = new Thread(this);
        }

        if(!connection_thread.isAlive())
        {
            connection_thread.start();
        }

        if(event_thread == null)
        {
            event_thread = new Thread()
            {
                public void run()
                {
                    // Also stops if the field now points at another thread, so only one event loop
                    // stays active.
                    while(keep_running == true && event_thread == this)
                    {
                        try
                        {
                            processEvents();
                        }
                        catch (Exception e)
                        {
                            logException(e);
                        }
                    }

                    event_thread = null;
                }
            };
        }

        if(!event_thread.isAlive())
        {
            event_thread.start();
        }
    }

    /**
     * This clears the flag; both loops exit at their next check, and the connection loop then
     * closes the socket and its selector. connect() sets the flag again.
     */
    public void disconnect()
    {
        keep_running = false;
    }

    /**
     * A null channel counts as "all", and "all" reaches every receiver. Otherwise a receiver gets
     * the event when getChannels returns null or a name matching regardless of case. For example
     * "Lobby" matches {"lobby"}. An exception from one receiver is logged and the remaining
     * receivers are still served.
     */
    private void handleParlorEvent(ParlorEvent pev)
    {
        String channel = pev.getChannel();

        if(channel == null)
        {
            channel = "all";
        }

        Enumeration<ParlorEventReceiver> en = receivers.elements();
        while(en.hasMoreElements())
        {
            ParlorEventReceiver per = en.nextElement();

            try
            {
                if("all".equals(channel))
                {
                    per.onMessage(pev);
                }
                else
                {
                    String[] lstchans = per.getChannels();

                    if(matchesArrayOrIsNull(lstchans, channel))
                    {
                        per.onMessage(pev);

                    }
                }
            }
            catch(Exception e)
            {
                logException(e);
            }
        }
    }

    public double getEventsReceived()
    {
        return events_received;
    }

    public boolean isConnected()
    {
        if(client != null)
        {
            return client.isConnected();
        }
        else
        {
            return false;
        }
    }

    /**
     * A null array means every channel. Both sides are lower-cased, so "News" matches "news". A
     * null element throws, and handleParlorEvent logs that for the receiver concerned.
     */
    private boolean matchesArrayOrIsNull(String[] ary, String item)
    {
        if(ary == null)
        {
            return true;
        }

        for(int i = 0; i < ary.length; i++)
        {
            String chan_name = ary[i];
            if ( chan_name.toLowerCase().equals(item.toLowerCase() )) { return true; }
        }

        return false;
    }

    /**
     * Handles at most one event per call and sleeps 10 ms when none is waiting, so the event
     * thread's loop does not spin.
     */
    public void processEvents() throws Exception
    {

        if(!inbound_events.isEmpty())
        {
            ParlorEvent pev = inbound_events.poll();
            handleParlorEvent(pev);
        }
        else
        {
            Thread.sleep(10L);
        }

        long ctime = System.currentTimeMillis();

        // lastPingAt advances when the server sends "#PING" and when one is queued here, so a
        // silent server gets one "#PING" every ten seconds.
        if((ctime - lastPingAt) > 10000)
        {
            // The payload is the current time in milliseconds.
            outbound_data.add("#PING" + String.valueOf(ctime));
            lastPingAt = ctime;
        }


    }

    /**
     * Any other character is ignored. selectKey must already be registered, so only the connection
     * thread calls this after a connect succeeds.
     */
    public void setIOMode(char m)
    {
        if(m == 'I')
        {
            selectKey.interestOps(SelectionKey.OP_READ);
            io_mode = 'I';
        }
        else if ( m == 'O')
        {
            selectKey.interestOps(SelectionKey.OP_WRITE);
            io_mode = 'O';
        }
    }

    /**
     * The outer loop makes one connection attempt per pass and, after a failure or a dropped
     * connection, waits about a second before retrying until disconnect() clears keep_running.
     */
    public void run()
    {
        lastPingAt = System.currentTimeMillis();

        while(keep_running == true)
        {
            boolean connect_succeed = false;
            boolean connection_failed = false;

            try
            {
                log("Attempting to connect to Event Server....");

                has_identified = false;
                handshake_complete = false;
                unwritten = null;

                selector = Selector.open();

                InetSocketAddress addr = new InetSocketAddress(remote_host, remote_port);
                // SocketChannel.open(addr) connects while still blocking, and only the connected
                // channel is then switched to non-blocking for the selector.
                client = SocketChannel.open(addr);
                client.configureBlocking(false);
                int ops = client.validOps();
                // The 2048-byte buffer attached to the key is reused by every readKey call on this
                // connection.
                selectKey = client.register(selector, ops, ByteBuffer.allocate(2048));
                connect_succeed = true;

                log("Connected to Event Server!");

                Thread.sleep(1000L);
            }
            catch(Exception e)
            {
                log("Connect to Event Server FAILED!");

                logException(e);
            }

            if(connect_succeed == true)
            {
                while(keep_running == true && isConnected() == true && connection_failed == false)
                {
                    try
                    {

                        // Write interest is chosen when lines are queued after the handshake, or
                        // while the client has not yet identified. Otherwise the mode stays as
                        // writeKey last left it.
                        if(!outbound_data.isEmpty() && handshake_complete == true)
                        {
                            setIOMode('O');
                        }
                        else if(has_identified == false)
                        {
                            setIOMode('O');
                        }


                        // The 100 ms timeout lets the loop check keep_running and the queue even
                        // when no I/O is ready. The select result is not used, so a read can
                        // return zero bytes.
                        selector.select(100L);

                        if(selectKey.isValid())
                        {
                            switch(io_mode)
                            {
                                case 'I':
                                    readKey();
                                    break;
                                case 'O':
                                    writeKey();
                                    break;
                                default:
                                    log("**WTF STATE ARE WE IN**");
                                    break;
                            }
                        }
                        else
                        {
                            log("**INVALID selectKy**");
                        }
                    }
                    catch(Exception e)
                    {
                        logException(e);
                        // Any exception, including the EOFException from readKey, ends this
                        // connection; the socket is closed and the outer loop reconnects.
                        connection_failed = true;
                    }

                }

                try
                {
                    client.close();
                }
                catch(Exception e)
                {
                    logException(e);
                }
            }

            // Each attempt opens its own selector, so it is closed whether or not it connected.
            try
            {
                selector.close();
            }
            catch(Exception e)
            {
                logException(e);
            }




            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception q)
            {
                logException(q);
            }
        }


        // Clearing the field lets a later connect() create a new connection thread.
        connection_thread = null;
    }

    /**
     * The command is queued on every call, but the name is recorded once so a new server session
     * can replay it.
     */
    public void subscribe(String chan_name)
    {
        outbound_data.add("#SUBSCRIBE" + chan_name);
        if(!channels.contains(chan_name))
        {
            channels.add(chan_name);
        }
    }

    public void unsubscribe(String chan_name)
    {
        outbound_data.add("#UNSUBSCRIBE" + chan_name);
        if(channels.contains(chan_name))
        {
            channels.remove(chan_name);
        }
    }

    /**
     * Saves the data locally and queues its transmission line; on a new server session
     * ChannelStorage.getAllTransmissions is queued again too.
     */
    public void store(String channel_name, String data_name, JSONObject data)
    {
        ChannelStorage cs = ChannelStorage.getChannelStorage(channel_name);
        cs.put(data_name, data);
        outbound_data.add(cs.getTransmissionLine(data_name));
    }

    public ChannelStorage getChannelStorage(String channel_name)
    {
        return ChannelStorage.getChannelStorage(channel_name);
    }

    /**
     * If the local delete throws, no #DELETE line is queued.
     */
    public void deleteChannelStorage(String channel_name)
    {
        try
        {
            ChannelStorage.deleteChannel(channel_name);
            outbound_data.add("#DELETE" + channel_name);
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    /**
     * For example channels ["a", "b"] give "#SUBSCRIBEa" and "#SUBSCRIBEb", in list order.
     */
    private Collection<String> getResubscribeCollection()
    {
        Vector<String> rv = new Vector<String>();
        Enumeration<String> str_enum = channels.elements();

        while(str_enum.hasMoreElements())
        {
            String chan_name = str_enum.nextElement();
            rv.add("#SUBSCRIBE" + chan_name);
        }

        return rv;
    }

    /**
     * Closing the socket makes the next read or write in run throw, which leads to a reconnect.
     * Before the first connect, client is null and the resulting exception is only logged.
     */
    public void breakConnection()
    {
        try
        {
            client.socket().close();
        }
        catch(Exception e)
        {
            logException(e);
        }
    }

    /**
     * A null event is ignored; otherwise its string form is queued as one outbound line.
     */
    public void sendEvent(ParlorEvent pev)
    {
        if(pev != null)
        {
            outbound_data.add(pev.toString());
        }
    }

    public static String bb_to_str(ByteBuffer buffer)
    {
        return ParlorEventServer.bb_to_str(buffer);
    }

    private void readKey() throws IOException, JSONException
    {
        // The connection's buffer keeps the first bytes of a character split across two reads; at
        // most 2048 bytes are consumed per pass.
        ByteBuffer nodeBuffer = (ByteBuffer)selectKey.attachment();
        // A negative count means the server closed the stream.
        if(client.read(nodeBuffer) < 0)
        {
            throw new EOFException("End of stream");
        }

        String result = bb_to_str(nodeBuffer);
        incomingData.append(result);

        int nl_index = incomingData.indexOf("\n");

        while(nl_index >= 0)
        {
            // \p{C} removes control characters, including any carriage return before the newline.
            String line = incomingData.substring(0, nl_index).replaceAll("\\p{C}", "");
            incomingData.delete(0, nl_index + 1);

            line = line.trim();


            if(log_io == true)
            {
                log("(IN ) -> " + line);
            }

            // Before the handshake a JSON line matches no branch and falls to the unknown-data
            // branch below.
            if(line.startsWith("{") && handshake_complete == true)
            {
                try
                {
                    ParlorEvent pev = (new ParlorEvent(line));
                    inbound_events.add(pev);
                    events_received++;
                }
                catch(Exception e)
                {
                    log("BAD-JSON: " + line.replaceAll("\\p{C}", "?"));
                    logException(e);
                }
            }
            else if(line.startsWith("#OK"))
            {
                // The reply has the form "#OK<id>;<flag>"; for example "#OKabc;N" gives session_id
                // "abc" and is_new "N". A missing token throws NoSuchElementException, which ends
                // the connection.
                String dat = line.substring(3);

                StringTokenizer st = new StringTokenizer(dat, ";");
                String session_id = st.nextToken();
                String is_new = st.nextToken();

                log("Identity Confirmed - " + session_id);


                // A reply carrying another id is ignored and the handshake stays incomplete.
                if(this.client_id.equals(session_id))
                {
                    // A new server session needs the subscriptions and stored data again before the queued events
                    if(is_new.equals("N"))
                    {
                        synchronized(this.outbound_data)
                        {
                            ConcurrentLinkedQueue<String> backupQueue = new ConcurrentLinkedQueue<String>();
                            // Lines are moved one by one, so none that another thread adds meanwhile is lost.
                            for(String queued = outbound_data.poll(); queued != null; queued = outbound_data.poll())
                            {
                                backupQueue.add(queued);
                            }

                            log("Putting aside " + String.valueOf(backupQueue.size()) + " event(s)");

                            outbound_data.addAll(this.getResubscribeCollection());
                            outbound_data.addAll(ChannelStorage.getAllTransmissions());
                            // #READY goes after the replayed subscriptions and storage but before
                            // the events that were waiting.
                            outbound_data.add("#READY");
                            outbound_data.addAll(backupQueue);
                        }

                        log("Session Re-established with new server - " + session_id);
                    }
                    else
                    {
                        log("Session Resumed - " + session_id);
                        // Added at the tail, so any lines already queued go out before #READY.
                        outbound_data.add("#READY");
                    }

                    is_client_new = false;
                    handshake_complete = true;
                }
            }
            else if(line.startsWith("#SUBSCRIBED!"))
            {
                // 12 is the length of "#SUBSCRIBED!". The confirmed name is recorded even if this
                // client never called subscribe for it, so it is replayed later.
                String dat = line.substring(12);
                log("Subscription Confirmed: " + dat);

                if(!this.channels.contains(dat))
                {
                    this.channels.add(dat);
                }
            }
            else if(line.startsWith("#UNSUBSCRIBED!"))
            {
                // 14 is the length of "#UNSUBSCRIBED!".
                String dat = line.substring(14);
                log("Unsubscription Confirmed: " + dat);

                if(this.channels.contains(dat))
                {
                    this.channels.remove(dat);
                }
            }
            else if(line.startsWith("#STORE") || line.startsWith("#DELETE"))
            {
                log("Storing Channel Data: " + line);
                ChannelStorage.receiveTransmissionLine(line);
            }
            else if(line.startsWith("#PING"))
            {
                // "#PING123" is answered with "#PONG123". Moving lastPingAt forward also puts off
                // this client's own ping by ten seconds.
                String dat = line.substring(5);
                this.outbound_data.add("#PONG" + dat);

                this.lastPingAt = System.currentTimeMillis();
            }
            else if(line.startsWith("#PONG"))
            {
                // A pong needs no answer; this branch only keeps it from the unknown-data branch.
            }
            else
            {
                log("Client Unknown Data: " + line);

                // Unknown data after #ID but before #OK clears has_identified, so the next loop
                // pass sends #ID again.
                if(this.handshake_complete == false && this.has_identified == true)
                {
                    this.has_identified = false;
                }
            }

            nl_index = incomingData.indexOf("\n");
        }
    }

    /**
     * Does one of three things: it drains the queue after the handshake, sends #ID once before it,
     * or switches to read mode while waiting for #OK.
     */
    private void writeKey() throws IOException
    {
        if(handshake_complete == true)
        {
            while(!outbound_data.isEmpty())
            {
                // The line is only polled once it is written whole, so a failed write leaves it
                // queued for the next connection. What a partial write leaves goes out first on a
                // later pass.
                String line = outbound_data.peek();

                if(line != null)
                {
                    // A line is encoded only when no earlier line is still part way out, so bytes
                    // of two lines never interleave.
                    if(unwritten == null)
                    {
                        if(log_io == true)
                        {
                            log("(OUT) -> " + line);
                        }

                        // The trailing newline is the separator that the server splits lines on,
                        // as readKey does here.
                        byte[] evbytes = (line + "\n").getBytes("UTF-8");
                        unwritten = ByteBuffer.wrap(evbytes);
                    }

                    client.write(unwritten);

                    if(unwritten.hasRemaining())
                    {
                        // Write interest stays set, so run calls writeKey again to finish the same
                        // buffer.
                        return;
                    }

                    unwritten = null;
                    outbound_data.poll();

                    if(line.startsWith("#"))
                    {
                        log("Client Transmit: " + line);
                    }
                }
            }

            // Another thread may queue a line after the loop ends, so read mode is set only if the
            // queue is still empty.
            if(outbound_data.isEmpty())
            {
                setIOMode('I');
            }
        }
        else if(has_identified == false)
        {
            log("Identifying");

            // For example "#IDabc;N" for a new client, or "#IDabc;E" after an earlier handshake.
            String data = "#ID" + client_id + ";" + (is_client_new == true ? "N" : "E") + "\n";

            if(log_io == true)
            {
                log("(OUT) -> " + data);
            }

            byte[] evbytes = data.getBytes("UTF-8");
            ByteBuffer buf = ByteBuffer.wrap(evbytes);
            client.write(buf);

            has_identified = true;
            // Read mode waits for the server's #OK reply.
            setIOMode('I');
        }
        else
        {
            setIOMode('I');
        }
    }
}
