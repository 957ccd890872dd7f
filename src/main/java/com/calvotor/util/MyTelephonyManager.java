package com.calvotor.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone book and handset details.
 */
public class MyTelephonyManager {

    private static final String TAG = "MyTelephonyManager";

    /**
     * Opens the phone book to pick a contact; the result comes back with request code
     * Constant.LOCAL_PHONE_REQUEST (104). Without READ_CONTACTS, which reading its numbers needs,
     * asks for it first with that request code (BaseAppCompatActivity comes back here once granted).
     */
    public static void choseLocalPhone(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, Constant.LOCAL_PHONE_REQUEST);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, Constant.LOCAL_PHONE_REQUEST);
    }

    /**
     * Every number of the picked contact the cursor points at, without separators ("+33 1 44 55 66 77"
     * gives "+33144556677"). Returns null when the phone book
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
                    String number = PhoneNumberUtils.stripSeparators(phoneCursor.getString(0));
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
