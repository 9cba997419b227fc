import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
	
    
	private String text;
    
	private String address;
    
	private int failPhase;
    
	private boolean retry;
    private int retries;
    
	private int runCount;

	/** The last send's result (0 sent, 1 refused, 2 failed) until the frame loop reports it; -1 none. */
	static volatile int result = -1;

    public SmsSender(String p, String d, int count)
    {
        failPhase = 0;
        retry = false;
        retries = 0;
        runCount = 0;
        text = p;
        address = d;
        runCount = 1;
        
    }

	
	public final void send()
    {
        if(runCount > 0)
            (new Thread(this)).start();
    }

   
	public final void run()
    {
        result = sendSms(address, text);
    }

	private byte sendSms(String dest, String msg)
    {
        byte success = 2;

        do
        {
            retry = false;
            MessageConnection conn = null;
            String recipient = "sms://".concat(dest);
            TextMessage smsMessage = null;
            try
            {
                conn = (MessageConnection)Connector.open(recipient);
                smsMessage = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
                smsMessage.setAddress(recipient);
                smsMessage.setPayloadText(msg);
                conn.send(smsMessage);

                success = 0;
                retries = 0;
                runCount--;
                if(runCount > 0)
                {
                    retry = true;
                } else
                {
                    retry = false;
                }
            }
            catch(SecurityException e)
            {
                success = 1;
            }
            catch(IOException e)
            {
                // each failure flips the phase and asks for another attempt
                if(failPhase == 0)
                {
                    failPhase = 1;
                    retry = true;
                    retries++;
                } else
                if(failPhase == 1)
                {
                    failPhase = 0;
                    retry = true;
                    retries++;
                }
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(conn != null)
                        conn.close();
                }
                catch(IOException ie) { }
            }
            if(retries >= 2)
            {
                retry = false;
                retries = 0;
            }
        } while(retry);
        return success;
    }

    
}
