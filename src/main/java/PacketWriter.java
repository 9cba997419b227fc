import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;

public final class PacketWriter
{
	
    OutputStream out;
    
    
    private PacketCodec encoder;

    
    public PacketWriter(OutputStream out)
    {
        this.out = out;
        this.encoder = PacketCodec.getInstance();
    }

  
    public synchronized final boolean sendPacket(Packet packet)
    {
        try
        {        
            byte[] encoded = null;

            if(ServerConnection.ready && ServerConnection.receiveBuffer != null)
            {
                // the pending buffer is sent once, in front of this packet
                encoded = PacketCodec.encode(packet);
                
                byte[] combined = new byte[ServerConnection.receiveBuffer.length + PacketCodec.lastLength];

                System.arraycopy(ServerConnection.receiveBuffer, 0, combined, 0, ServerConnection.receiveBuffer.length);
                System.arraycopy(encoded, 0, combined, ServerConnection.receiveBuffer.length, PacketCodec.lastLength);
                encoded = Display2.encodeOutgoing(combined);

                out.write(encoded);
                ServerConnection.ready = false;
            }
            else
            {
              
                encoded = PacketCodec.encode(packet);
                encoded = Display2.encodeOutgoing(encoded);
                
                out.write(encoded, 0, PacketCodec.lastLength);
            }
			
            out.flush();        
        }
        catch (ConnectionNotFoundException e)
        {
            Display2.connection.handleError(1, DebugOverlay.errorText(27), e);
        }
        catch (InterruptedIOException e)
        {
            Display2.connection.handleError(1, DebugOverlay.errorText(28), e);
        }
        catch (IOException e)
        {
            Display2.connection.handleError(1, DebugOverlay.errorText(29), e);
        }
        catch (Exception e)
        {
            Display2.connection.handleError(2, DebugOverlay.errorText(30), e);
        }
        
        boolean connectionErrorFlag = !ServerConnection.hasError();
        return connectionErrorFlag;
    }

    
    public final void closeStream()
    {
        try
        {
            try
            {
                out.flush();
            }
            finally
            {
                out.close();
            }
        }
        catch (ConnectionNotFoundException e)
        {
            Display2.connection.handleError(2, DebugOverlay.errorText(25), e);
        }
        catch (IOException e)
        {
            Display2.connection.handleError(2, DebugOverlay.errorText(26), e);
        }
    }

}
