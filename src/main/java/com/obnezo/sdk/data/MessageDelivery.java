package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import unnamed.DeliveryType;

/**
 * Representation of message delivery status to a particular
 * group chat participant's mobile number.
 */
public final class MessageDelivery implements Parcelable {

    /**
     * equals and hashCode use only this field, so it must be non-null. Two deliveries to the same
     * number are equal whatever their type or time.
     */
    public String mobileNumber;
    public DeliveryType deliveryVia;
    public long refreshedOn;

    /**
     * Empty constructor.
     */
    public MessageDelivery() {
    }

    /**
     * A simple constructor.
     */
    public MessageDelivery(String mobileNumber, DeliveryType deliveryVia, long refreshedOn) {
        this.mobileNumber = mobileNumber;
        this.deliveryVia = deliveryVia;
        this.refreshedOn = refreshedOn;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MessageDelivery")
        .append("[mobileNumber=").append(mobileNumber)
        .append(", deliveryVia=").append(deliveryVia)
        .append(", refreshedOn=").append(refreshedOn)
        .append("]");
        return sb.toString();
    }

    /**
     * Parse string value into delivery type.
     * Returns unknown in case value is invalid instead of
     * throwing an exception.
     *
     * @param via String value of delivery type
     *
     * @return Delivery type enum
     */
    public final static DeliveryType parseDeliveryVia(String via) {
        // Input that matches nothing, null included, falls back to UNKNOWN instead of null. The
        // attachment parsers return null in that case.
        DeliveryType result = DeliveryType.UNKNOWN;

        Set<DeliveryType> vias = EnumSet.allOf(DeliveryType.class);
        for (DeliveryType delivery : vias) {
            if (delivery.getValue().equals(via)) {
                result = delivery;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true only if the delivery was made via the requested type.
     *
     * @param via Delivery type
     * @return True if delivered via requested type
     */
    public final boolean isDeliveredVia(DeliveryType via) {
        return deliveryVia == via;
    }

    @Override
    public final boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof MessageDelivery)) {
            MessageDelivery other = (MessageDelivery) obj;
            return other.mobileNumber.equals(this.mobileNumber);

        } else {
            return super.equals(obj);
        }
    }

    @Override
    public final int hashCode() {
        return mobileNumber.hashCode();
    }

    /**
     * Select the delivery with the highest delivery type index in a list,
     * or the first one if none is above unknown.
     *
     * @param deliveryOrder Collection of delivery orders
     * @return selected delivery order, or null for a null or empty list
     */
    public static final MessageDelivery latestDelivery(final List<MessageDelivery> deliveryOrder) {
        // Starting at UNKNOWN's index, only a strictly higher index replaces the result, and ties
        // keep the earlier entry. With indices 1, 3, 3, the first entry of index 3 wins. Every
        // deliveryVia must be non-null.
        DeliveryType status = DeliveryType.UNKNOWN;
        MessageDelivery result = null;

        if ((deliveryOrder != null) && (deliveryOrder.size() != 0)) {
            // Defaulting to the first entry means a list with nothing above UNKNOWN still returns
            // a delivery.
            result = deliveryOrder.get(0);

            for (MessageDelivery current : deliveryOrder) {
                if (current.deliveryVia.getIndex() > status.getIndex()) {
                    status = current.deliveryVia;
                    result = current;
                }
            }
        }
        return result;
    }

    /**
     * Collect delivery orders with given delivery type from a list.
     *
     * @param deliveries Collection of message deliveries to be processed
     * @param accumulator Collected delivery statuses
     * @param requestedType Requested delivery type
     * @return Collection of requested message deliveries
     */
    public static final List<MessageDelivery> collectByVia(final List<MessageDelivery> deliveries, List<MessageDelivery> accumulator, final DeliveryType requestedType) {
        for (MessageDelivery item : deliveries) {
            // contains goes through equals, which compares numbers only. A number already in the
            // accumulator is skipped even if it was stored with another type. The accumulator is
            // changed in place and also returned.
            if ((item.deliveryVia == requestedType) && !accumulator.contains(item)) {
                accumulator.add(item);
            }
        }
        return accumulator;
    }

    /**
     * Collect delivery orders for given user numbers from a collection.
     *
     * @param deliveryMap Pairs of mobile numbers and message delivery statuses
     * @param accumulator Collected subset of delivery statuses
     * @param selectedNumbers Subset of numbers to collect for
     * @return Collection of requested message deliveries
     */
    public static final List<MessageDelivery> collectForNumbers(final HashMap<String, MessageDelivery> deliveryMap, List<MessageDelivery> accumulator, final List<String> selectedNumbers) {
        // There is no duplicate check here, so a number listed twice is added twice. Numbers
        // missing from the map are skipped.
        for (String number : selectedNumbers) {
            MessageDelivery item = deliveryMap.get(number);
            if (item != null) {
                accumulator.add(item);
            }
        }
        return accumulator;
    }

    @Override
    public final int describeContents() {
        return 4;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private Parcel constructor.
        dest.writeString(mobileNumber);
        dest.writeSerializable(deliveryVia);
        dest.writeLong(refreshedOn);
    }

    public static final Parcelable.Creator<MessageDelivery> CREATOR 
        = new Parcelable.Creator<MessageDelivery>()
    {
        @Override
        public final MessageDelivery createFromParcel(final Parcel source) {
            return new MessageDelivery(source);
        }

        @Override
        public final MessageDelivery[] newArray(final int length) {
            return new MessageDelivery[length];
        }
    };

    /**
     * Fields are read in the exact order writeToParcel wrote them.
     */
    private MessageDelivery(final Parcel in) {
        this.mobileNumber = in.readString();
        this.deliveryVia = (DeliveryType) in.readSerializable();
        this.refreshedOn = in.readLong();
    }

}
