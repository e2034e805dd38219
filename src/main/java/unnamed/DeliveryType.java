package unnamed;

/**
 * How a mobile number can be reached, as profile/{numbers}/deliverymethod names it. The index
 * orders the routes: a higher index is the better route (IP above SMS), and UNKNOWN is the lowest.
 */
public enum DeliveryType {
	UNKNOWN("unknown", 0),
	NOT_ALLOWED("not_allowed", 1),
	SMS("sms", 2),
	IP("ip", 3);

	private String value;
	private int index;

    private DeliveryType(String value, int index){
        this.value = value;
        this.index = index;
    }

    public String getValue(){
        return this.value;
    }

    public int getIndex(){
        return this.index;
    }
}
