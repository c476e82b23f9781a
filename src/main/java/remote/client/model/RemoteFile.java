package remote.client.model;

/**
 * A file on the server as its listing describes it.
 */
public class RemoteFile
{
    /**
     * Set once in the constructor and never changed.
     */
    private final long size;

    public RemoteFile(long size_)
    {
        this.size = size_;
    }

    public long getSize()
    {
        return size;
    }
}
