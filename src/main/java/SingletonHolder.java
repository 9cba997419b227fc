public final class SingletonHolder
{
    public static SingletonHolder getInstance()
    {
        if(instance == null)
            instance = new SingletonHolder();
        return instance;
    }

    private static SingletonHolder instance;

    private SingletonHolder()
    {
    }
}
