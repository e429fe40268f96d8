/*
 * Keeps one TCP connection for SIP traffic and exchanges a request for a reply on it. The
 * constructor opens the socket at once and logs, rather than throws, any failure. send writes the
 * text as UTF-8 and then blocks for a single read of the reply. close shuts the input, output and
 * socket in that order.
 */
package app.net.sip.socket;

import app.config.DiagLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class SipSocket {
	
	private Socket				socket		= null;
	private OutputStream		output		= null;
	private InputStream			input		= null;
	
	private String				host		= null;
	private int					port		= 0;	

	public SipSocket( String host, int port ) {
		this.host = host;
		this.port = port;
		try {
			open();
		} catch (Exception e) {
			DiagLog.log(5, "init Sipc error!!!", e );
		}
	}
	

	/**
	 * Synchronized so that concurrent callers cannot interleave one request with another's reply;
	 * returns null for null input or a failed read, including a timeout.
	 */
	public synchronized String  send( String data ) {
		if (data == null) {
			return null;
		}
		
		write(data);

		String response = null;
		try {
			response = read();
		} catch (IOException e) {
			DiagLog.log( 5, "read data error!!!", e ) ;
		}
		
		return response;
	}
	

	public void close() {
		try {
			input.close();
			output.close();
			socket.close();
		} catch (IOException e) {
			DiagLog.log( 5, "init Sipc error!!!", e ) ;
		}
	}

	private void open() throws UnknownHostException, IOException {
		DiagLog.log( 3, "Socket to " + host + ":" + port + " is open....");

	
		socket  = new Socket( host, port );
		socket.setKeepAlive(true);
		// 20 * 1000 = 20000 ms, after which read throws instead of blocking forever on a silent
		// peer.
		socket.setSoTimeout(20 * 1000);
		
		output = socket.getOutputStream();
		input  = socket.getInputStream();
	}

	private void write(String sipMsg) {
		if (sipMsg != null) {
			try {
				// UTF-8 matches the decoding in read.
				byte[] data = sipMsg.getBytes("UTF-8");
				output.write(data);
				output.flush();
				
				DiagLog.log( 0, "Socket write " + data.length + " byte data" );
				DiagLog.log( 1, "Socket write data\r\n" + sipMsg );
		
			} catch (IOException e) {
				DiagLog.log( 5, "Socket write error!!!", e );
			}
		}
	}

	// Reads a single chunk (up to 8192 bytes) and splits it into SIP header and body for logging.
	private String  read() throws IOException  {
		String sipHeader = null;
		String sipBody   = null;
		StringBuffer entiremessage = new StringBuffer();
		byte[] buffer = new byte[8192];
		int bytesread = input.read( buffer );
		// A negative count means the peer closed the stream.
		if( bytesread < 0 ) {
			throw new IOException("end of stream");
		}
		entiremessage.append( new String(buffer, 0, bytesread, "UTF-8") );
		
		String messageinstring = entiremessage.toString();
		// For "INVITE\r\n\r\nv=0" the index is 6 and the body starts at 10; without a blank line
		// both parts stay null.
		int bodyindex = messageinstring.indexOf("\r\n\r\n");
		if( bodyindex != -1 ) {
			sipHeader = messageinstring.substring(0, bodyindex);
			sipBody   = messageinstring.substring( bodyindex+4 );
		}
	
		DiagLog.log( 1, "socketRead all\r\n" + messageinstring);
		DiagLog.log( 1, "socketRead sip header\r\n" + sipHeader);
		DiagLog.log( 1, "socketRead data\r\n" + sipBody);
		
		return messageinstring;
	}
}
