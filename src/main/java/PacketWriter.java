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

  
    public synchronized final boolean sendPacket(Packet p)
    {
        try
        {        
            byte[] arr = null;

            if(ServerConnection.ready && ServerConnection.receiveBuffer != null)
            {
                // the pending buffer is sent once, in front of this packet
                arr = PacketCodec.encode(p);
                
                byte[] temp = new byte[ServerConnection.receiveBuffer.length + PacketCodec.lastLength];

                System.arraycopy(ServerConnection.receiveBuffer, 0, temp, 0, ServerConnection.receiveBuffer.length);
                System.arraycopy(arr, 0, temp, ServerConnection.receiveBuffer.length, PacketCodec.lastLength);
                arr = Display2.encodeOutgoing(temp);

                out.write(arr);
                ServerConnection.ready = false;
            }
            else
            {
              
                arr = PacketCodec.encode(p);
                arr = Display2.encodeOutgoing(arr);
                
                out.write(arr, 0, PacketCodec.lastLength);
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
