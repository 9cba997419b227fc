import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet
{
    public cMIDlet()
    {
        instance = this;
    }

    public final void startApp()
    {
        if(canvas == null)
        {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.initialize();
        }
        canvas.resume();
    }

    public final void pauseApp()
    {
        Display2.onPause();
    }

    public final void destroyApp(boolean unconditional)
    {
        if(canvas != null)
            Display2.onDestroy();
    }

    public static void openUrl(String url)
    {
        try
        {
            instance.platformRequest(url);
        }
        catch(ConnectionNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public static GameCanvas canvas;
    public static cMIDlet instance;
}
