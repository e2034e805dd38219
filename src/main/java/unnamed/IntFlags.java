package unnamed;

/**
 * Holds the two mode constants, with values 1 and 2.
 */
public final class IntFlags
{
    /**
     * Mode 1
     */
    public final static int MODE_ONE = 1;
    /**
     * Mode 2
     */
    public final static int MODE_TWO = 2;

    static
    {
        int[] values = {MODE_ONE, MODE_TWO};
    }

    protected IntFlags()
    {
    }
}
