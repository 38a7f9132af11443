/*
 * Holds an entry's id, type codes, text, contact and status fields, and implements Android
 * Parcelable so instances can travel in Intents and Bundles. writeToParcel flattens the fields in
 * a fixed order, and CREATOR rebuilds an instance by reading them back in that same order.
 */
package com.dorbelor.pm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SupplyDemandInfo implements Parcelable {

    public int id;

    public int type;
    public String resource_type;
    public String title;
    public String detail;
    public String simpledetail;
    public String service_area;
    public String address;
    public String contact;
    public String contact_phone;
    public String contact_email;
    public int pair_status;
    public String validity_date;
    public int isexpired;
    public int check_status;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes five ints and ten strings in declaration order. Parcel carries no field names, so any
     * change here must be mirrored in createFromParcel, or every later field is read from the
     * wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(resource_type);
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeString(simpledetail);
        dest.writeString(service_area);
        dest.writeString(address);
        dest.writeString(contact);
        dest.writeString(contact_phone);
        dest.writeString(contact_email);
        dest.writeInt(pair_status);
        dest.writeString(validity_date);
        dest.writeInt(isexpired);
        dest.writeInt(check_status);
    }

    /**
     * Android looks up this static field by the name CREATOR when unparcelling the class.
     */
    public static final Creator<SupplyDemandInfo> CREATOR = new Creator<SupplyDemandInfo>() {

        @Override
        public SupplyDemandInfo createFromParcel(Parcel p) {
            // Reads mirror the write order exactly. For example, the third value read is
            // resource_type because it was the third written.
            SupplyDemandInfo inf = new SupplyDemandInfo();
            inf.id = p.readInt();
            inf.type = p.readInt();
            inf.resource_type = p.readString();
            inf.title = p.readString();
            inf.detail = p.readString();
            inf.simpledetail = p.readString();
            inf.service_area = p.readString();
            inf.address = p.readString();
            inf.contact = p.readString();
            inf.contact_phone = p.readString();
            inf.contact_email = p.readString();
            inf.pair_status = p.readInt();
            inf.validity_date = p.readString();
            inf.isexpired = p.readInt();
            inf.check_status = p.readInt();
            return inf;
        }

        @Override
        public SupplyDemandInfo[] newArray(int size) {
            return new SupplyDemandInfo[size];
        }
    };

}
