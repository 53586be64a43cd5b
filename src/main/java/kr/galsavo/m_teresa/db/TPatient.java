/*
 * Holds one patient's record together with its group identity and moves it in three forms: a
 * Parcel through writeToParcel and CREATOR, a file through the inherited Java serialization, and a
 * JSONObject for export. A Parcel carries no field names, so the Parcel constructor and
 * writeToParcel must handle the thirteen fields in the same order and with the same types.
 * toJsonObject exports only the patient fields and leaves out the group key, id, id type and name.
 */
package kr.galsavo.m_teresa.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TPatient object class.
 * Can be passed in a Parcel, saved to a file or exported as JSON.
 */

public class TPatient extends MySerializer implements Parcelable {
	/**
	 * Fixed serialization id. Files written by saveObject read back only while this value and the
	 * field layout stay compatible.
	 */
	private static final long serialVersionUID = 821093682475L;
	private static final String TAG = TPatient.class.getName();	
	
	/**
	 * Leaves both keys at 0 and every string null until the setters fill them.
	 */
	public TPatient() {};
    
    public TPatient(Parcel in) {   
    	Log.d(TAG, "TPatient: reading from parcel");
    	// A null parcel only logs an error and yields an object with default field values rather
    	// than throwing.
    	if (in == null) {
    		Log.e(TAG, "TPatient: parcel is null");
    	} else {
    		// This read order must mirror writeToParcel exactly. Swapping two readString calls
    		// would silently swap those two fields.
    		mPatientKey = in.readLong();
    		mVgroupKey = in.readLong();
    		mVgroupId = in.readString();
    		mVgroupIdType = in.readString();
    		mVgroupName = in.readString();
    		mPatientIdValue = in.readString();
    		mPatientName = in.readString();
    		mPatientSex = in.readString();
    		mPatientBirthDttm = in.readString();
            mPatientPhone = in.readString();
            mPatientAddress = in.readString();
            mPatientGuardian = in.readString();
            mPatientPhoto = in.readString();
    	} 
    
    }
    
    public JSONObject toJsonObject() {
    	JSONObject obj = new JSONObject();
    	try {
            // The key is exported as text, so 42 becomes "42". With org.json, put with a null
            // value removes the name, so any null string field is simply absent from the result.
            obj.put("patient_key", String.valueOf(mPatientKey));
            obj.put("patient_id_value", mPatientIdValue);
            obj.put("patient_name", mPatientName);
            obj.put("patient_sex", mPatientSex);
            obj.put("patient_birth_dttm", mPatientBirthDttm);
            obj.put("patient_phone", mPatientPhone);
            obj.put("patient_address", mPatientAddress);
            obj.put("patient_guardian", mPatientGuardian);
            obj.put("patient_photo", mPatientPhoto);
    	} catch (JSONException e) {
    		// The partly filled object is still returned below.
    		Log.e(TAG, "toJsonObject: Error in exporting TPatient to JSONObject");
    		
    		e.printStackTrace();
    	}
    	return obj;
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int i) {
    	// Writes in the order the Parcel constructor reads. A field added here must be added at
    	// the same position there.
    	parcel.writeLong(mPatientKey);
		parcel.writeLong(mVgroupKey);
		parcel.writeString(mVgroupId);
		parcel.writeString(mVgroupIdType);
		parcel.writeString(mVgroupName);
		parcel.writeString(mPatientIdValue);
        parcel.writeString(mPatientName);
		parcel.writeString(mPatientSex);
        parcel.writeString(mPatientBirthDttm);
        parcel.writeString(mPatientPhone);
        parcel.writeString(mPatientAddress);
        parcel.writeString(mPatientGuardian);
        parcel.writeString(mPatientPhoto);
        Log.d(TAG, "writeToParcel: finished writing to parcel");
    }
    
    /**
     * The platform finds this static field by name to rebuild a TPatient from a Parcel; it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<TPatient> CREATOR = new Parcelable.Creator<TPatient>() {

        @Override
        public TPatient createFromParcel(Parcel in) {
            return new TPatient(in); 
        }

        @Override
        public TPatient[] newArray(int size) {
            return new TPatient[size];
        }
    };
    
    
    
 // fields with getters and setters
 	long mPatientKey;
 	/**
 	 * Group fields travel in the Parcel and in the serialized file, but toJsonObject does not
 	 * export them.
 	 */
 	long mVgroupKey;
 	String mVgroupId;
 	String mVgroupIdType;
 	String mVgroupName;

 	String mPatientIdValue;
 	String mPatientName;
 	String mPatientSex;
 	/**
 	 * Birth date is held as text here, while DBHelper declares patient_birth_dttm as INTEGER.
 	 */
 	String mPatientBirthDttm;
    String mPatientPhone;
    String mPatientAddress;
    String mPatientGuardian;
    String mPatientPhoto;

 	public long getmPatientKey() {
 		return mPatientKey;
 	}

 	/**
 	 * Takes a boxed Long that is unboxed on assignment, so the argument must not be null or a
 	 * NullPointerException is thrown.
 	 */
 	public void setmPatientKey(Long mPatientKey) {
 		this.mPatientKey = mPatientKey;
 	}

 	public long getmVgroupKey() {
 		return mVgroupKey;
 	}

 	/**
 	 * Same rule as setmPatientKey: a null Long throws on unboxing.
 	 */
 	public void setmVgroupKey(Long mVgroupKey) {
 		this.mVgroupKey = mVgroupKey;
 	}

 	public String getmVgroupId() {
 		return mVgroupId;
 	}

 	public void setmVgroupId(String mVgroupId) {
 		this.mVgroupId = mVgroupId;
 	}

 	public String getmVgroupIdType() {
 		return mVgroupIdType;
 	}

 	public void setmVgroupIdType(String mVgroupIdType) {
 		this.mVgroupIdType = mVgroupIdType;
 	}

 	public String getmVgroupName() {
 		return mVgroupName;
 	}

 	public void setmVgroupName(String mVgroupName) {
 		this.mVgroupName = mVgroupName;
 	}

 	public String getmPatientIdValue() {
 		return mPatientIdValue;
 	}

 	public void setmPatientIdValue(String mPatientIdValue) {
 		this.mPatientIdValue = mPatientIdValue;
 	}

 	public String getmPatientName() {
 		return mPatientName;
 	}

 	public void setmPatientName(String mPatientName) {
 		this.mPatientName = mPatientName;
 	}

 	public String getmPatientSex() {
 		return mPatientSex;
 	}

 	public void setmPatientSex(String mPatientSex) {
 		this.mPatientSex = mPatientSex;
 	}

 	public String getmPatientBirthDttm() {
 		return mPatientBirthDttm;
 	}

 	public void setmPatientBirthDttm(String mPatientBirthDttm) {
 		this.mPatientBirthDttm = mPatientBirthDttm;
 	}

 	public String getmPatientPhone() { return mPatientPhone; }

 	public void setmPatientPhone(String mPatientPhone) { this.mPatientPhone = mPatientPhone;}

 	public String getmPatientAddress() { return mPatientAddress;}

 	public void setmPatientAddress(String mPatientAddress) { this.mPatientAddress = mPatientAddress;}

 	public String getmPatientGuardian() {return mPatientGuardian;}

 	public void setmPatientGuardian(String mPatientGuardian) { this.mPatientGuardian = mPatientGuardian; }

 	public String getmPatientPhoto() { return mPatientPhoto;}

 	public void setmPatientPhoto(String mPatientPhoto) { this.mPatientPhoto = mPatientPhoto;}
}
