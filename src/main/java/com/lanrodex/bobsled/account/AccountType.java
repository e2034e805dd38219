/*
 * Maps each account type to a fixed integer code, which the accounts table stores in its type
 * column, and converts codes back to types.
 */
package com.lanrodex.bobsled.account;

/**
 * All supported account types.
 */
public enum AccountType {
    Email       (1),
    Facebook    (2),
    Phone       (3);

    private final int mType;
    
    AccountType(int type) {
        mType = type;
    }

    public int toInt() {
        return mType;
    }
    
    /**
     * The decimal form of the code, bound as a SQL selection argument for the type column.
     */
    public String toSqlString() {
        return Integer.toString(this.toInt());
    }

    /**
     * Linear scan over the values; for example, 2 yields Facebook, while 0 or 4 throws
     * IllegalArgumentException instead of returning null.
     */
    public static AccountType fromInt(int type) {
        for (AccountType enumType : AccountType.values()) {
            if (enumType.toInt() == type) {
                return enumType;
            }
        }
        
        throw new IllegalArgumentException("Unknown account type: " + type);
    }
}
