package com.calvotor.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone book and handset details.
 */
public class MyTelephonyManager {

    private static final String TAG = "MyTelephonyManager";

    /**
     * Opens the phone book to pick a contact; the result comes back with request code
     * Constant.LOCAL_PHONE_REQUEST (104).
     */
    public static void choseLocalPhone(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, Constant.LOCAL_PHONE_REQUEST);
    }

    /**
     * Every number of the picked contact the cursor points at. Returns null when the phone book
     * cannot be read (no READ_CONTACTS permission).
     */
    public static List<String> getContactPhone(ContentResolver resolver, Cursor cursor) {
        List<String> phones = new ArrayList<>();
        try {
            if (!cursor.moveToFirst()) {
                return phones;
            }
            int hasPhone = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            if (hasPhone <= 0) {
                return phones;
            }
            String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (phoneCursor == null) {
                return null;
            }
            try {
                while (phoneCursor.moveToNext()) {
                    String number = phoneCursor.getString(0);
                    if (!StringUtil.isEmpty(number) && !phones.contains(number)) {
                        phones.add(number);
                    }
                }
            } finally {
                phoneCursor.close();
            }
            return phones;
        } catch (Exception e) {
            Log.e(TAG, "getContactPhone: " + e.getMessage());
            return null;
        }
    }

    /**
     * Maker and model of this handset, e.g. "Google Pixel 7".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
