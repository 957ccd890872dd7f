/*
 * Static helpers that move app models between lists and JSON text, and that answer questions about
 * contact lists. Alarms, fences and schedules are turned into JSON by calling each model's own
 * toJsonObject or toJSON. Alarms, bound devices and contacts are rebuilt from a JSON array string,
 * one element at a time. Bound devices are also read from and written back to a per-user file
 * through FileUtil, so removeBindDevModel edits the caller's list and then rewrites that file.
 * Most contact queries skip the first two list entries, which the sort methods can keep pinned at
 * the front, and sortList orders any list by a field found through reflection.
 */
package com.calvotor.model;

import android.content.Context;
import android.util.Log;

import com.calvotor.util.Constant;
import com.calvotor.util.FileUtil;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelUtil {

    /**
     * Returns the text of a JSON array holding each alarm's object in list order; a null or empty
     * list gives "[]".
     */
    public static String alarmToString(List<AlarmModel> alarmModels) {
        JSONArray jsonArray = new JSONArray();
        if (alarmModels != null && alarmModels.size() > 0) {
            int arrayLength = alarmModels.size();
            for (int i = 0; i != arrayLength; i++) {
                JSONObject object = alarmModels.get(i).toJsonObject();
                jsonArray.put(object);
            }
        }
        return jsonArray.toString();
    }

    /**
     * A null list gives an empty array; otherwise there is one entry per schedule, in list order.
     */
    public static JSONArray fenceScheduleToJsonArray(List<FenceScheduleModel> scheduleModels) {
        JSONArray ret = new JSONArray();
        if (scheduleModels != null) {
            for (FenceScheduleModel model : scheduleModels) {
                ret.put(model.toJSON());
            }
        }
        return ret;
    }

    /**
     * Both lists go into one array, the first list's fences before the second's, and either list
     * may be null.
     */
    public static JSONArray fenceToJsonArray(List<FenceModel> fenceModels, List<FenceModel> fenceModels1) {
        JSONArray fenceArray = new JSONArray();
        Log.i("", "--------fenceArray = " + fenceArray.toString());

        if (fenceModels != null) {
            int arrayLength = fenceModels.size();
            for (int i = 0; i != arrayLength; i++) {
                FenceModel fenceModel = fenceModels.get(i);
                JSONObject object = fenceModel.toJsonObject();
                fenceArray.put(object);
            }
        }

        if (fenceModels1 != null) {
            int arrayLength = fenceModels1.size();
            for (int i = 0; i != arrayLength; i++) {
                FenceModel fenceModel = fenceModels1.get(i);
                JSONObject object = fenceModel.toJsonObject();
                fenceArray.put(object);
            }
        }

        Log.i("", "--------fenceArray1 = " + fenceArray.toString());

        return fenceArray;
    }

    /**
     * Parses the array element by element. An empty string gives an empty list, and a parse
     * failure is printed and returns whatever was built before it.
     */
    public static List<AlarmModel> getAlarmModels(String alarms) {
        List<AlarmModel> models = new ArrayList<AlarmModel>();
        if (StringUtil.isEmpty(alarms)) {
            return models;
        }
        try {
            JSONArray array = new JSONArray(alarms);
            for (int i = 0; i < array.length(); i++) {
                models.add(new AlarmModel(array.optJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return models;
    }

    /**
     * A failed read leaves the string empty, so the parse below returns an empty list instead of
     * throwing.
     */
    public static List<BindDeviceModel> getBindDevModels(Context context, String userId) {
        String devStr ="";
        try {
            devStr = FileUtil.readBindDevFile(context, userId,true);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return getBindDevModels(devStr);
    }

    /**
     * Each array element becomes one BindDeviceModel; on a failure the models already added are
     * kept.
     */
    public static  List<BindDeviceModel> getBindDevModels(String bindStr) {
        List<BindDeviceModel> models = new ArrayList<BindDeviceModel>();
        if (StringUtil.isEmpty(bindStr)) {
            return models;
        }
        try {
            JSONArray array = new JSONArray(bindStr);
            for (int i = 0; i < array.length(); i++) {
                models.add(new BindDeviceModel(array.optJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Removes only the first device whose id matches, and rewrites the user's file only when
     * something was removed; the caller's list is changed in place.
     */
    public static void removeBindDevModel(Context context, String userId, String deviceId, List<BindDeviceModel> models){
        if (models == null || StringUtil.isEmpty(userId) || StringUtil.isEmpty(deviceId)) {
            return;
        }
        boolean isRemoveSucc = false;
        for(int i = 0, length = models.size(); i < length; ++i){
            BindDeviceModel model = models.get(i);
            if(model.deviceId.equals(deviceId)){
                models.remove(i);
                isRemoveSucc = true;
                // The loop bound was taken before the removal, so stopping here keeps the index
                // from running past the shrunken list.
                break;
            }
        }

        if(isRemoveSucc){
            saveBindDevModlesToFile(context,userId,models);
        }
    }

    /**
     * Serialises every model and overwrites the user's bind file; a write failure is printed and
     * not reported back to the caller.
     */
    public static void saveBindDevModlesToFile(Context context, String userId, List<BindDeviceModel> models){
        if (StringUtil.isEmpty(userId) || models == null) {
            return;
        }

        int devicesLength = models.size();
        JSONArray deviceList = new JSONArray();
        for(int i = 0; i < devicesLength; i++){//遍历所有设备
            BindDeviceModel device = models.get(i);
            JSONObject obj = device.toJsonObject();
            deviceList.put(obj);
        }

        try {
            FileUtil.writeBindDevFile(context, userId, deviceList.toString(),true);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Each element of the JSON array becomes one ContactsModel. Empty input gives an empty list,
     * and a parse failure keeps what was already added.
     */
    public static  List<ContactsModel> getContactsList(String userId, String contactsStr){
        ArrayList<ContactsModel> models = new ArrayList<ContactsModel>();
        if (StringUtil.isEmpty(contactsStr)) {
            return models;
        }

        try {
            JSONArray array = new JSONArray(contactsStr);

            for (int i = 0; i < array.length(); i++) {
                models.add(new ContactsModel(array.optJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Sorts in place. Above the size threshold (2 with isDevWChat, else 1), the first two entries
     * are set aside, the rest are sorted, and the two go back at the front in their old order.
     */
    public static List<ContactsModel> sortContactsList(List<ContactsModel> allModels, final boolean isDevWChat, final String selfUserId) {
        int length = 0;
        if (allModels == null)
            return new ArrayList<ContactsModel>();

        if(allModels != null) {
            length = allModels.size();
        }

        final boolean isSelfUserNotEmpty = !StringUtil.isEmpty(selfUserId);
        if (length > (isDevWChat ? 2 : 1)) {
            final ContactsModel numModel = allModels.remove(0);
            final ContactsModel numDevModel = allModels.remove(0);
            Collections.sort(allModels, new Comparator<ContactsModel>() {
                @Override
                public int compare(ContactsModel obj1, ContactsModel obj2) {
                    // The contact whose id equals selfUserId sorts ahead of every other contact.
                    if(isSelfUserNotEmpty && (obj1.getContactsId().equals(selfUserId) || obj2.getContactsId().equals(selfUserId))){
                        return obj1.getContactsId().equals(selfUserId) ? -1:1;
                    }

                    // Otherwise contacts are grouped by the first character of their id; within
                    // one group the remark names decide, compared with a Chinese collator.
                    char sChar1 = (obj1.getContactsId()).charAt(0);
                    char sChar2 = (obj2.getContactsId()).charAt(0);
                    if (sChar1 == sChar2) {
                            String tempName1 = obj1.gettRemarkName();
                            String tempName2 = obj2.gettRemarkName();

                            return Collator.getInstance(Locale.CHINESE).
                                    compare(tempName1, tempName2);
                    } else {
                        // M and D swap places, and groups then sort by descending character. So U
                        // ids (85) come first, then D ids (mapped to 77), then M ids (mapped to
                        // 68); e.g. compare(U…, D…) returns 77 - 85 = -8.
                        if (sChar1 == 'M')
                            sChar1 = 'D';
                        else if (sChar1 == 'D')
                            sChar1 = 'M';
                        if (sChar2 == 'M')
                            sChar2 = 'D';
                        else if (sChar2 == 'D')
                            sChar2 = 'M';
                        return sChar2 - sChar1;
                    }
                }
            });
            // Inserting the second saved entry first and then the first at index 0 restores their
            // original order at the front.
            allModels.add(0, numDevModel);
            allModels.add(0, numModel);
        }
        return allModels;
    }


    /**
     * Groups contacts by id prefix without comparing names: U ids, then D ids, then the rest, each
     * group keeping its input order. With isDevWChat the first two entries stay out of the
     * grouping and are placed first in a new list; without it every entry is grouped. Lists at or
     * below the threshold come back unchanged as the same object.
     */
    public static List<ContactsModel> sortContactsListX(List<ContactsModel> allModels, final boolean isDevWChat, final String selfUserId) {
        int length = 0;
        if (allModels == null)
            return new ArrayList<ContactsModel>();

        if(allModels != null) {
            length = allModels.size();
        }

        final boolean isSelfUserNotEmpty = !StringUtil.isEmpty(selfUserId);
        if (length > (isDevWChat ? 2 : 0)) {
            ArrayList<ContactsModel> retList = new ArrayList<ContactsModel>();
            ArrayList<ContactsModel> uList = new ArrayList<ContactsModel>();
            ArrayList<ContactsModel> dList = new ArrayList<ContactsModel>();
            ArrayList<ContactsModel> otherList = new ArrayList<ContactsModel>();
           for(int i = isDevWChat ? 2 : 0; i < length; i++){
                ContactsModel obj = allModels.get(i);
                if(obj.getContactsId().startsWith("U")){
                    // The self user is pushed to the head of the U group, so it leads the U
                    // entries however late it appears.
                    if((selfUserId != null && isSelfUserNotEmpty) &&  (selfUserId.equals(obj.getContactsId()))){
                        uList.add(0, obj);
                    }else{
                        uList.add(obj);
                    }
                }else if(obj.getContactsId().startsWith("D")){
                    dList.add(obj);
                }else{
                    otherList.add(obj);
                }
            }
            if(isDevWChat){
                retList.add(allModels.get(0));
                retList.add(allModels.get(1));
            }
            retList.addAll(uList);
            retList.addAll(dList);
            retList.addAll(otherList);
            return retList;
        }
        return allModels;
    }
    /**
     * Linear search returning the first contact whose id equals keyId, or null when none does or
     * when the input is null or empty.
     */
    public static ContactsModel getContactsModelWithId(List<ContactsModel> allModels, String keyId) {
        if (allModels == null || StringUtil.isEmpty(keyId)) {
            return null;
        }

        int length = allModels.size();
        for (int i = 0; i < length; i++) {
            ContactsModel contactsModel = allModels.get(i);
            if (keyId.equals(contactsModel.getContactsId())) {
                return contactsModel;
            }
        }
        return null;
    }

    /**
     * Counts entries from index 2 on whose id starts with U; e.g. [a, b, U1, D1, U2] gives 2. The
     * first two entries are never counted.
     */
    public static int getBindDevUserCount(List<ContactsModel> allModels) {
        int userCount = 0;
        if(allModels == null || allModels.size() == 0){
            return userCount;
        }

        int length = allModels.size();
        for(int j = 2, length2 = length; j < length2; j++){
            ContactsModel contactsModel = allModels.get(j);
            int temp = 0;
            if(contactsModel.getContactsId().startsWith("U")){
                temp++;
            }
            userCount+=temp;
        }
        return userCount;
    }

    /**
     * contacts is full
     *
     * @param allModels
     * @return
     */
    public static boolean isContactsFull(List<ContactsModel> allModels) {
        // A null list is never full.
        return allModels != null && allModels.size() >= Constant.CONTACTS_ITEM_MAX;
    }

    /**
     * remark name is exist
     *
     * @param allModels
     * @return
     */
    public static boolean isRemarkExist(List<ContactsModel> allModels, String remarkName) {
        return false;
    }

    /**
     * phone number is exist
     *
     * @param allModels
     * @return
     */
    public static boolean isPhoneNumberExist(List<ContactsModel> allModels, String phoneNumber, int phoneType) {
        // phoneType 0 matches either number, 1 matches only gettPhone and 2 only gettSPhone; any
        // other type never matches. The search starts at index 2.
        if (StringUtil.isEmpty(phoneNumber) || allModels == null || allModels.size() == 0) {
            return false;
        }
        int length = allModels.size();
        for (int i = 2; i < length; i++) {
            ContactsModel contactsModel = allModels.get(i);
            String cmp_tPhone = contactsModel.gettPhone();
            String cmp_fPhone = contactsModel.gettSPhone();
            if (((phoneType == 0 || phoneType == 1) && phoneNumber.equals(cmp_tPhone))
                    || ((phoneType == 0 || phoneType == 2) && phoneNumber.equals(cmp_fPhone))) {
                return true;
            }
        }
        return false;
    }

    /**
     * get contacts id in allModels
     *
     * @param allModels
     * @param phoneNumber
     * @param phoneType
     * @return
     */
    public static String getContactsIdInModels(List<ContactsModel> allModels, String phoneNumber, int phoneType) {
        // Uses the same matching as isPhoneNumberExist but returns the id of the first match, with
        // an empty string when nothing matches.
        if (StringUtil.isEmpty(phoneNumber) || allModels == null || allModels.size() == 0) {
            return "";
        }
        int length = allModels.size();
        for (int i = 2; i < length; i++) {
            ContactsModel contactsModel = allModels.get(i);
            String cmp_tPhone = contactsModel.gettPhone();
            String cmp_fPhone = contactsModel.gettSPhone();
            if ((phoneType == 0 || phoneType == 1) && phoneNumber.equals(cmp_tPhone)) {
                return contactsModel.getContactsId();
            }
            if ((phoneType == 0 || phoneType == 2) && phoneNumber.equals(cmp_fPhone)) {
                return contactsModel.getContactsId();
            }
        }
        return "";
    }

    /**
     * check important list is full
     *
     * @param allModels
     * @return
     */
    public static boolean isImportContactsFull(List<ContactsModel> allModels, String contactId) {
        // Counts important contacts from index 2 on, leaving out the one whose id equals contactId
        // so the contact being checked does not count itself. Full means the count reached
        // Constant.IMPORT_CONTACTS_COUNT_MAX.
        if (allModels == null || allModels.size() == 0) {
            return false;
        }
        int length = allModels.size();
        int importantNumber = 0;

        for (int i = 2; i < length; i++) {
            ContactsModel contactsModel = allModels.get(i);
            String cmp_id = contactsModel.getContactsId();
            try {
                // An entry that throws here, such as one with a null id, is skipped without being
                // counted.
                if (!cmp_id.equals(contactId) && contactsModel.getImportant() == 1) {
                    importantNumber++;
                }
            } catch (Exception e) {
            }

        }
        return importantNumber >= Constant.IMPORT_CONTACTS_COUNT_MAX;
    }

    /**
     * check fence count is max
     * @param oldModels
     * @param newModels
     * @return
     */
    public static boolean isFenceCountMax(List<FenceModel> oldModels, List<FenceModel> newModels) {
        // True once both lists exist and their sizes add up to at least Constant.FENCE_COUNT_MAX;
        // e.g. 3 old plus 2 new against a max of 5 is full.
        return oldModels != null && newModels != null && (oldModels.size() + newModels.size() >= Constant.FENCE_COUNT_MAX);
    }

    /**
     * check right now if is in class disable
     * @param classForbidStr
     * @return
     */
    public static boolean isInClassForbid(String classForbidStr) {
        if (StringUtil.isEmpty(classForbidStr)) {
            return false;
        }
        
        // The string is parsed by ClassForbid, and a disabled rule never blocks.
        ClassForbid classForbid = new ClassForbid(classForbidStr);
        if(!classForbid.isEnabled()){
            return false;
        }
        
        try {
            // The week number minus 2 indexes the repeat string, and a negative result wraps to 6:
            // a week value of 3 reads index 1, and a value of 1 reads index 6.
            int dayOfWeek = MyTimeUtils.getNowWeek() - 2;
            if (dayOfWeek < 0)
                dayOfWeek = 6;
            Character character = classForbid.getRepeat().charAt(dayOfWeek);
            // A '0' at today's position means the rule is off today; otherwise the current time
            // must fall inside the schedule. A repeat string too short for the index throws and
            // ends as false.
            if (character.equals('0'))
                return false;
            if (classForbid.isInSchedule()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
	 /** 
     * 1、可在任意字段来排序一个LIST
     * 2、支持升序降序
     * 3、兼容各种类型的 (目前支持：数字 、 字符串、 日期格式、单个字母)
     *     
     * @param yourList 需要排序的LIST
     * @param fieldName 字段名称 
     * @param aes null 或 "ASC" 升序， 其他 降序 
     */
    public static <T> void sortList(List<T> yourList,final String fieldName,final String aes) {
		// Lists with fewer than two items are left as they are.
		if (yourList == null || yourList.size() < 2) {
			return;
		} else {
			Collections.sort(yourList, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
			    int r = 0 ;
			    try{
					// getDeclaredField only sees fields declared on o1's own class, not inherited
					// ones; a missing field throws and the pair compares as equal.
					Field field = o1.getClass().getDeclaredField(fieldName); //获取字段
					field.setAccessible(true); //把字段设置访问权限
					// The type name is lower-cased and matched by suffix, so both int and
					// java.lang.Integer reach the integer branch, and java.lang.String reaches the
					// string branch.
					String type = field.getType().getName().toLowerCase(); //获取当前字段的类型
					Object value1 = field.get(o1); //获取对象1,当前字段的值
					Object value2 = field.get(o2); //获取对象2,当前字段的值
					boolean a = true;   //默认升序
					// Any value other than null or "ASC" (in any case) means descending order,
					// done by swapping the operands.
					if(aes!=null && !"ASC".equalsIgnoreCase(aes)){ //如果字符串asc 则为升序
						a=false;
					}
					if(type.endsWith("string")){
						String v1 = value1.toString();
						String v2 = value2.toString();
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
					} else if(type.endsWith("short")){
						// Numeric and boolean fields are compared by reparsing the toString text
						// of each value.
						Short v1 =Short.parseShort(value1.toString());
						Short v2 =Short.parseShort(value2.toString());
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
					} else if(type.endsWith("byte")){
						Byte v1 = Byte.parseByte(value1.toString());
						Byte v2 = Byte.parseByte(value2.toString());
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
					}else if(type.endsWith("char")){
						// char fields compare by the code of their first character.
						Integer v1 =(int) (value1.toString()).charAt(0);
						Integer v2 =(int) (value2.toString()).charAt(0);
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
					} 
					
					else if(type.endsWith("int") || type.endsWith("integer")){
						Integer v1 = Integer.parseInt(value1.toString());
						Integer v2 = Integer.parseInt(value2.toString());
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
						
					}else if(type.endsWith("long")){
						Long v1 = Long.parseLong(value1.toString());
						Long v2 = Long.parseLong(value2.toString());
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
						
					} else if(type.endsWith("float")){
						Float v1 = Float.parseFloat(value1.toString());
						Float v2 = Float.parseFloat(value2.toString());
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
					} else if(type.endsWith("double")){
						Double v1 = Double.parseDouble(value1.toString());
						Double v2 = Double.parseDouble(value2.toString());
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
						
					} else if(type.endsWith("boolean")){
						Boolean v1 = Boolean.parseBoolean(value1.toString());
						Boolean v2 = Boolean.parseBoolean(value2.toString());
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
						
					}
					else if(type.endsWith("date")){
						// Date and Timestamp values are cast and compared directly.
						Date v1 = (Date)value1;
						Date v2 = (Date)value2;
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
					}
					else if(type.endsWith("timestamp")){
						Timestamp v1 = (Timestamp)value1;
						Timestamp v2 = (Timestamp)value2;
						return a?  v1.compareTo(v2) : v2.compareTo(v1);
					}
					
					else{    //当以上都不是时候，假设为其他类型
						// Any other type must declare a compareTo that takes its own type; the
						// result is negated for descending order.
						Method method1 = field.getType().getDeclaredMethod("compareTo", field.getType());
						method1.setAccessible(true);
						r= (Integer) method1.invoke(value1, value2);
						r=a? r : r*-1;
					}
			    }catch(Exception e){
			    	// Any exception, including one from a null field value, is printed and the
			    	// comparison returns 0, so such pairs are treated as equal.
			    	System.out.println(e.getLocalizedMessage());
			    	e.printStackTrace();
			    } 
			    return  r ;
			} //end compare;
		}); // end sort; 

		}

	} //end Fun;
    
}
