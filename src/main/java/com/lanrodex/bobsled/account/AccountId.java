package com.lanrodex.bobsled.account;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Identifies an account: its type and its id within that type (an email address, a Facebook user
 * id, the fixed phone account id). Two ids are equal when both parts are. Serializable, so it
 * travels in intents and fragment arguments.
 */
@Immutable
public final class AccountId implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nonnull public final String id;
    @Nonnull public final AccountType type;

    public AccountId(@Nonnull String id, @Nonnull AccountType type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccountId)) {
            return false;
        }
        AccountId other = (AccountId) o;
        return type == other.type && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + id.hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
