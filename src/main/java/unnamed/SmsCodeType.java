package unnamed;

/**
 * The kind of verification code that an SMS carries.
 */
public final class SmsCodeType
{
    /**
     * A password reset code ("#p")
     */
    public final static int RESET_PASSWORD = 1;
    /**
     * A sign-up code ("#s")
     */
    public final static int SIGNUP = 2;

    protected SmsCodeType()
    {
    }
}
