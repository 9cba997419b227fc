/*
 * Moves packets between the program and a server, either over one persistent socket or with one
 * HTTP POST per packet. Packets wait in three public priority queues, and takeRequest pulls the
 * next one from them. HTTP replies are parsed by dispatchResponse and pushed onto the urgent
 * queue. connect must run before any packet with nonzero flags is sent, because it creates the
 * writer those packets use; disconnect closes the reader, writer and socket again. Host settings,
 * response buffers and timeout counters are static, so every instance shares them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class NetworkClient {

	private SocketConnection socket;
	/**
	 * Drained before the others by selectRequest. dispatchResponse also appends every parsed HTTP
	 * reply here, so replies jump ahead of queued normal and low packets.
	 */
	public LinkedQueue urgentQueue = new LinkedQueue();
	public LinkedQueue normalQueue = new LinkedQueue();
	public LinkedQueue lowQueue = new LinkedQueue();
	public MessageReader reader;
	private PacketWriter writer;
	public boolean running;

	/**
	 * Set by the constructor when useSocket is true, and read only by connect to build the socket
	 * URL.
	 */
	private static String serverHost;
	private static String serverPort;
	/**
	 * Set by the constructor when useSocket is false. sendRequest posts to this pair, with the
	 * port joined to the host by a colon.
	 */
	private static String gatewayHost;
	private static String gatewayPort;
	/**
	 * When true, postRequest connects to gatewayUrl and names the real host and port in an
	 * X-Online-Host header instead of connecting directly.
	 */
	public static boolean viaGateway = false;
	/** The operator's WAP gateway the HTTP requests go through when viaGateway is set (Gateway-URL). */
	static String gatewayUrl = "http://10.0.0.172:80/";

	/**
	 * Counts consecutive pulls from the normal queue; it is static, so all instances share one
	 * streak.
	 */
	private static int normalStreak = 0;
	private Packet currentRequest;

	private int retries = 0;
	private int failures = 0;

	/**
	 * postRequest returns this array for every packet shorter than its length. The returned array
	 * can therefore be longer than the packet, and the next post overwrites it; lastLength holds
	 * the real packet length.
	 */
	public static byte[] smallBuffer = new byte[10240]; // 10KB static buffer
	public static int lastLength;

	/**
	 * Whole HTTP body as read. postRequest sets it back to null once the packet has been copied
	 * out or rejected for its length.
	 */
	private static byte[] rawResponse = null;
	private static byte[] payload = null;
	/**
	 * Size of each read from the response body. bytesRead sums the bytes of the current post and
	 * is zeroed when each post starts.
	 */
	private static byte[] readChunk = new byte[1024];
	private static int bytesRead = 0;

	private static long lastSendTime = 0;
	private static long lastRecvTime = 0;

	/**
	 * postRequest sets this to -1 once any HTTP response code has been read. While it is -1, the
	 * timeout is no longer armed and the error reports guarded by this check are skipped.
	 */
	public static int errorState = 0;
	/**
	 * Milliseconds left before an armed HTTP request times out. timeoutActive is 1 while the
	 * timeout is armed, and consumeTimeout counts this value down.
	 */
	public static long timeoutRemaining = 0;
	public static int timeoutActive = 0;
	

	/**
	 * useSocket picks which static host and port pair the arguments fill; the other pair keeps
	 * whatever an earlier instance stored.
	 */
	public NetworkClient( String host, String port, boolean useSocket ){
		this.running = true;
		if( useSocket ){
			serverHost = host;
			serverPort = port;
		}
		else{
			gatewayHost = host;
			gatewayPort = port;
		}
		if( this.urgentQueue == null ){
			this.urgentQueue = new LinkedQueue();
		}
		if( this.normalQueue == null ){
			this.normalQueue = new LinkedQueue();
		}
		if( this.lowQueue == null ){
			this.lowQueue = new LinkedQueue();
		}
	}

	/**
	 * Picks the next packet by priority: urgent first, then up to 20 normal packets in a row, then
	 * one low packet, which resets the streak. Example: with 25 normal packets, 1 low packet and
	 * no urgent ones, calls return 20 normal, the low one, then the remaining 5 normal. The choice
	 * is also kept in currentRequest, and null means nothing was chosen.
	 */
	private Packet selectRequest(){
		if( this.urgentQueue.size > 0 ){
			synchronized( this.urgentQueue ){
				this.currentRequest = (Packet) this.urgentQueue.pop();
			}
		}
		else if( this.normalQueue.size > 0 && normalStreak < 20 ){
			synchronized( this.normalQueue ){
				normalStreak++;
				this.currentRequest = (Packet) this.normalQueue.pop();
			}
		}
		else{
			if( this.lowQueue.size > 0 ){
				synchronized( this.lowQueue ){
					normalStreak = 0;
					this.currentRequest = (Packet) this.lowQueue.pop();
				}
			}
			else{
				normalStreak = 0;
				this.currentRequest = null;
			}
		}
		return this.currentRequest;
	}

	/**
	 * Public entry to selectRequest; returns null when no packet is chosen.
	 */
	public final Packet takeRequest(){
        Packet nextOp = null;
        nextOp = selectRequest();
        return nextOp;
	}

	/**
	 * Packets with flags 0 go over HTTP: the codec is reset, the packet is serialized, and the
	 * bytes pass through Display2.decodeBytes. They are then posted to the gateway host and port,
	 * and the reply goes to dispatchResponse, whose result is returned. Any other flags value goes
	 * to the socket writer, so connect must have run first.
	 */
	public final boolean sendRequest( Packet packet ){
		if( packet.flags == 0 ){
			try{
                PacketCodec.reset();
                byte[] serialized = PacketCodec.serialize( packet );

                Display2.connection.showErrors = true;

                byte[] encoded = Display2.decodeBytes( serialized );
				byte[] response = postRequest( gatewayHost, gatewayPort, encoded );

				return dispatchResponse( response );
			}
			catch( Exception e ){
				Display2.connection.handleError( 2, DebugOverlay.errorText( 17 ), e );
				return false;
			}
		}
		else{
			return this.writer.sendPacket( packet );
		}
	}

	/**
	 * Clears all three queues under their locks, drops the reader's worker reference, waits half a
	 * second, then closes the reader, writer and socket in that order and nulls them. If one close
	 * throws an IOException, the later closes are skipped and none of the three references is
	 * nulled.
	 */
	public final void disconnect(){
		this.running = false;
		try{
			synchronized( this.urgentQueue ){
				this.urgentQueue.clear();
			}
			synchronized( this.normalQueue ){
				this.normalQueue.clear();
			}
			synchronized( this.lowQueue ){
				this.lowQueue.clear();
			}
			if( this.reader != null && this.reader.worker != null ){
				this.reader.worker = null;
			}
			Thread.sleep( 500L );
			NetworkClient client = this;
			try{
				if( client.reader != null ){
					client.reader.closeInput();
				}
				if( client.writer != null ){
					client.writer.closeStream();
				}
				if( client.socket != null ){
					client.socket.close();
				}
				client.reader = null;
				client.writer = null;
				client.socket = null;
			}
			catch( IOException e ){
				Display2.connection.handleError( 2, DebugOverlay.errorText( 4 ), e );
			}
		}
		catch( InterruptedException e ){
			Display2.connection.handleError( 2, DebugOverlay.errorText( 5 ), e );
		}
		catch( Exception e ){
			Display2.connection.handleError( 2, DebugOverlay.errorText( 6 ), e );
		}
	}

	/**
	 * Parses data as a packet from offset 4, past the 4-byte header that postRequest writes, and
	 * queues it as urgent. Returns false for null data, for a parse failure, and for a packet with
	 * flags 0 and id 3338. That packet is reported as an error unless errorState is -1.
	 */
	public final boolean dispatchResponse( byte[] data ){
		try{
            SingletonHolder holder = SingletonHolder.getInstance();
            byte[] responseBytes = data;
            SingletonHolder holderCopy = holder;
            Packet packet = (responseBytes == null) ? null : Packet.read(responseBytes, 4);
            Packet received;

            if ((received = packet) != null && received.flags == 0 && received.id == 3338)
            {
                if(errorState != -1)
                {
                    Display2.connection.handleError(1, DebugOverlay.errorText(18), null);
                }
                return false;
            }
            else if(received == null)
            {
                return false;
            }
            else
            {
                synchronized(this.urgentQueue)
                {
                    this.urgentQueue.add(received);
                }
                return true;
            }
        }
		catch( ArrayIndexOutOfBoundsException e ){
			Display2.connection.handleError( 2, DebugOverlay.errorText( 19 ), e );
			return false;
		}
		catch( Exception e ){
			Display2.connection.handleError( 2, DebugOverlay.errorText( 20 ), e );
			return false;
		}
	}

	/**
	 * Opens the socket to serverHost:serverPort and sets five socket options. It wraps the input
	 * in a MessageReader and the output in a PacketWriter, then starts the reader's worker thread
	 * and sets ServerConnection.connecting. Each failure is reported with its own error text and
	 * leaves in place whatever was already opened.
	 */
	public final void connect(){
		try{
			this.socket = null;
			this.socket = (SocketConnection) Connector.open( new StringBuffer()
				.append( "socket://" ).append( serverHost ).append( ":" )
				.append( serverPort ).toString(), 3, true );
			this.socket.setSocketOption( (byte) 1, 5 );
			this.socket.setSocketOption( (byte) 0, 0 );
			this.socket.setSocketOption( (byte) 2, 300 );
			this.socket.setSocketOption( (byte) 3, 0x80 );
			this.socket.setSocketOption( (byte) 4, 0x80 );
			SocketConnection conn = this.socket;
			this.reader = new MessageReader( conn.openInputStream() );
			conn = this.socket;
			this.writer = new PacketWriter( conn.openOutputStream() );
			this.reader.worker.start();
            ServerConnection.connecting = true;
		}
		catch( ConnectionNotFoundException e ){
			Display2.connection.handleError( 1, DebugOverlay.errorText( 7 ), e );
		}
		catch( IllegalArgumentException e ){
			Display2.connection.handleError( 1, DebugOverlay.errorText( 8 ), e );
		}
		catch( IOException e ){
			Display2.connection.handleError( 1, DebugOverlay.errorText( 9 ), e );
		}
		catch( SecurityException e ){
			Display2.connection.handleError( 1, DebugOverlay.errorText( 10 ), e );
		}
		catch( Exception e ){
			Display2.connection.handleError( 1, DebugOverlay.errorText( 11 ), e );
		}
	}

	/**
	 * path is appended after a colon, so it carries the port. Returns the payload with a rebuilt
	 * 4-byte header. Returns null on a non-2xx code, on a malformed length, or on an error.
	 */
	private static byte[] postRequest( String host, String path, byte[] body ){
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        final int HTTP_OK = 200;
        int responseCode;
        bytesRead = 0;
        try{
            try{
                // Arms a 30-second timeout for consumeTimeout to count down, but only until some
                // earlier call has read a response code and set errorState to -1.
                if( errorState != -1 ){
                    int timeoutMs = 30000;
                    timeoutRemaining = timeoutMs;
                    timeoutActive = 1;
                }

                if( viaGateway ){
                    httpConnection = (HttpConnection) Connector.open( gatewayUrl );
                    httpConnection.setRequestProperty("X-Online-Host", new StringBuffer().append(host)
                            .append(":").append(path).toString());
                    httpConnection.setRequestProperty("Accept", "*/*");
                }
                else{
                    httpConnection = (HttpConnection) Connector.open(new StringBuffer().append("http://")
                            .append(host).append(":").append(path).toString());
                }
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type",
                        "application/octet-stream");
                httpConnection.setRequestProperty("Content-Length",
                        new StringBuffer().append("").append(body.length).toString());
                // The output stream is closed before the response is requested, even if the write
                // throws.
                DataOutputStream outputStream = httpConnection.openDataOutputStream();
                try{
                    outputStream.write(body);
                }
                finally{
                    outputStream.close();
                }
            }
            catch (Exception e){
                if( errorState != -1 ){
                        Display2.connection.handleError(1, DebugOverlay.errorText(12), e);
                    }
                return null;
            }
            // Waits half a second before asking for the response code. Once the code arrives, the
            // timeout is disarmed and errorState becomes -1, whatever the code is.
            Thread.sleep(500L);
            responseCode = httpConnection.getResponseCode();
            timeoutActive = 0;
            errorState = -1;
            // Only codes 200 to 299 are accepted; any other code is logged and yields null.
            if (responseCode < HTTP_OK || responseCode >= 300)
            {
                   Display2.debugPrint(new StringBuffer().append("responseCode != HTTP_OK : ").append(responseCode).toString());
                   httpConnection.close();
                   return null;
               }
            else{
                 String contentType;
                 if( viaGateway ){
                     contentType = httpConnection.getHeaderField( "Content-Type" );
                     if( contentType != null && contentType.indexOf( "text/vnd.wap.wml" ) != -1 ){
                           httpConnection.close();
                           httpConnection = (HttpConnection) Connector.open( gatewayUrl );
                         httpConnection.setRequestProperty( "X-Online-Host",
                             gatewayHost );
                         httpConnection.setRequestProperty( "Accept", "*/*" );
                       }
                   }
                
                inputStream = httpConnection.openInputStream();
                Thread.sleep( 100L );
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int read;
                // Reads to the end of the stream in chunks the size of readChunk, collecting the
                // whole body in memory and adding each chunk to bytesRead.
                while( ( read = inputStream.read( readChunk ) ) > -1 ){
                    buffer.write( readChunk, 0, read );
                    bytesRead += read;
                }
                // The first two bytes select the framing. A nonzero unsigned value n means the
                // packet length is n + 2, with data from offset 2. Zero means a 4-byte length
                // follows at offset 2; it is reduced by 2, and the data starts at offset 6.
                short length = Display2.readShort(rawResponse = buffer.toByteArray(), 0);
                int packetLength;
                if ((packetLength = length & 65535) == 0)
                {
                    if (rawResponse.length < 6)
                    {
                        rawResponse = null;
                        return null;
                    }
                    packetLength = Display2.readInt(rawResponse, 2);
                    packetLength -= 2;
                    // Rejects lengths below the 4 header bytes and lengths whose data would run
                    // past the body. Example: 1002 read at offset 2 gives 1000, which needs 996
                    // data bytes, so the body must be at least 1002 bytes long.
                    if (packetLength < 4 || packetLength - 4 > rawResponse.length - 6)
                    {
                        rawResponse = null;
                        return null;
                    }
                    // Packets under 10240 bytes reuse smallBuffer; larger ones get a fresh array.
                    if(packetLength < 10240)
                    {
                        payload = smallBuffer;
                    }
                    else
                    {
                        payload = new byte[packetLength];
                    }

                    // The header is rebuilt with the total length, so both framings hand back the
                    // same layout: header first, data from offset 4.
                    Display2.writeHeader(payload, 0, packetLength);
                    System.arraycopy(rawResponse, 6, payload, 4, packetLength - 4);
                }
                else
                {
                    packetLength += 2;
                    // Example: a prefix of 10 gives 12, so 8 data bytes must follow the 2-byte
                    // prefix. rawResponse[2..10) is copied to payload[4..12), behind a header
                    // written for 12.
                    if (packetLength < 4 || packetLength - 4 > rawResponse.length - 2)
                    {
                        rawResponse = null;
                        return null;
                    }
                    if(packetLength < 10240)
                    {
                        payload = smallBuffer;
                    }
                    else
                    {
                        payload = new byte[packetLength];
                    }

                    Display2.writeHeader(payload, 0, packetLength);
                    System.arraycopy(rawResponse, 2, payload, 4, packetLength - 4);
                }
                rawResponse = null;
                lastLength = packetLength;
            }
             
        }
        catch( Exception e ){
            if( errorState != -1 ){
                Display2.connection.handleError( 1, DebugOverlay.errorText( 14 ), e );
            }
            return null;
        }


       finally{
        // Closes the stream and the connection on every exit; close failures are reported but do
        // not change the return value.
        try{
            if( inputStream != null ){
                inputStream.close();
            }
        }
        catch( Exception e ){
            Display2.connection.handleError( 2, DebugOverlay.errorText( 15 ), e );
        }
        if( httpConnection != null ){
            try{
                httpConnection.close();
            }
            catch( Exception e ){
                Display2.connection.handleError( 2, DebugOverlay.errorText( 16 ), e );
            }
        }
    }
	// Reached only after a successful read, so payload holds this call's packet.
	return payload;
	}


	/**
	 * Counts an armed timeout down by elapsed milliseconds and disarms it. It returns true once,
	 * on the call that takes the value below zero. Example: armed at 30000, two calls with 16000
	 * return false and then true; a remaining value of exactly 0 still returns false.
	 */
	public static boolean consumeTimeout( long elapsed ){
		if( timeoutActive == 1 ){
			timeoutRemaining -= elapsed;
			if( timeoutRemaining < 0L ){
				timeoutActive = 0;
				return true;
			}
		}
		return false;
	}
}
