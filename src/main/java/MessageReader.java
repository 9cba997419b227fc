import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

public final class MessageReader extends Thread
{
    public MessageReader(InputStream in)
    {
        headerBuf = new byte[4];
        msgOffset = 4;
        headerRead = 0;
        input = in;
        SingletonHolder.getInstance();
        if(worker != null)
            worker = null;
        worker = new Thread(this);
    }

	private byte[] readMessage()
    {
        try
        {
            if(input.available() == 0)
                Thread.sleep(20L);
			//приходить все сообщения
            headerBuf[0] = (byte)input.read();
            headerBuf[1] = (byte)input.read();
            short shortLen;
            int msgLen;
            // a zero 2-byte length means a 4-byte length follows
            if((msgLen = (shortLen = Display2.readShort(headerBuf, 0)) & 0xffff) == 0)
            {
                headerBuf[0] = (byte)input.read();
                headerBuf[1] = (byte)input.read();
                headerBuf[2] = (byte)input.read();
                headerBuf[3] = (byte)input.read();
                msgLen = Display2.readInt(headerBuf, 0);
                msgLen -= 2;
                Display2.writeInt(headerBuf, 0, msgLen);
            } else
            {
                msgLen += 2;
                Display2.writeInt(headerBuf, 0, msgLen);
            }
            if(msgLen >= 4)
            {
                byte msgBuf[];
                if(msgLen < 10240)
                    msgBuf = NetworkClient.smallBuffer;
                else
                    msgBuf = new byte[10240];
                // large messages are collected in a buffer that grows as data arrives
                int capacity = msgLen < 10240 ? msgLen : msgBuf.length;
                NetworkClient.lastLength = msgLen;
                System.arraycopy(headerBuf, 0, msgBuf, 0, 4);
                msgOffset = 4;
                headerRead = 0;
                do
                {
                    msgOffset += headerRead;
                    if(msgOffset == capacity && capacity < msgLen)
                    {
                        msgBuf = enlarge(msgBuf, msgOffset, msgLen);
                        capacity = msgBuf.length;
                    }
                    headerRead = input.read(msgBuf, msgOffset, capacity - msgOffset);
                    if(headerRead < 0)
                    {
                        // the stream ended: the server closed the link, so the session runs no
                        // more and a failed send waits for the reconnect (dialog 198)
                        ServerConnection.session.running = false;
                        return null;
                    }
                } while(msgOffset + headerRead < msgLen);
                return msgBuf;
            } else
            {
                return null;
            }
        }
		
        catch(ConnectionNotFoundException e)
        {
            Display2.connection.handleError(1, DebugOverlay.errorText(22), e);
        }
        catch(Exception e)
        {
            Display2.connection.handleError(1, DebugOverlay.errorText(23), e);
        }
        return null;
    }

    private static byte[] enlarge(byte[] buf, int filled, int total)
    {
        int newSize = buf.length > total / 2 ? total : buf.length * 2;
        byte larger[] = new byte[newSize];
        System.arraycopy(buf, 0, larger, 0, filled);
        return larger;
    }

	//получает все ответы с сервра
    public final void run()
    {
        while(ServerConnection.session.running) 
        {
            DebugOverlay.beginSegment(7, "READ");
            try
            {
                byte message[];	
                if((message = readMessage()) == null)	//ответы от сервра
                    break;
                ServerConnection.session.dispatchResponse(message);
            }
            catch(Exception e)
            {
                Display2.connection.handleError(2, DebugOverlay.errorText(24), e);
            }
            DebugOverlay.endSegment(7);
        }
    }

    public final void closeInput()
    {
        try
        {
            input.close();
            return;
        }
        catch(Exception e)
        {
            Display2.connection.handleError(2, DebugOverlay.errorText(21), e);
        }
    }

    InputStream input;
    public Thread worker;
    private byte headerBuf[];
    private int msgOffset;
    private int headerRead;
}
