/*
 * Holds a status code and message so that running this task later passes them to
 * UserService.onStatus, which forwards them to each registered UserListener.
 */
package unnamed;

public final class IncomingSmsTask implements Runnable
{
    private UserService service;
    private String message;
    private int status;

    public IncomingSmsTask(UserService bridge, int status, String message)
    {
        service = bridge;
        this.status = status;
        this.message = message;
    }

    public final void run()
    {
        service.onStatus(status, message);
    }
}
